package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class CourseTypeInfo implements Serializable {
    private List<ClassifysBean> classifys;
    private DataBean data;
    private int isChapter;
    private OutlineRepsBean outlineReps;
    private String type;

    public List<ClassifysBean> getClassifys() {
        return classifys;
    }

    public DataBean getData() {
        return data;
    }

    public int getIsChapter() {
        return isChapter;
    }

    public OutlineRepsBean getOutlineReps() {
        return outlineReps;
    }

    public String getType() {
        return type;
    }

    public static class OutlineRepsBean implements Serializable {
        private List<OutlineRepsParent> records;

        public List<OutlineRepsParent> getRecords() {
            return records;
        }
    }

    public static class ClassifysBean implements Serializable {
        private String id;
        private String listType;
        private String name;

        public String getId() {
            return id;
        }

        public String getListType() {
            return listType;
        }

        public String getName() {
            return name;
        }
    }

    public static class DataBean implements Serializable {
        private List<RecordsBean> records;

        public List<RecordsBean> getRecords() {
            return records;
        }

        public static class RecordsBean implements Serializable {
            private String id;
            private int isTry;
            private int num;
            private String title;
            private String type;
            private String videoUrl;

            public String getId() {
                return id;
            }

            public int getIsTry() {
                return isTry;
            }

            public int getNum() {
                return num;
            }

            public String getTitle() {
                return title;
            }

            public String getType() {
                return type;
            }

            public String getVideoUrl() {
                return videoUrl;
            }
        }
    }
}
