package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class CommentCourseBean implements Serializable {
    private String avgComment;
    private int commentNum;
    private CommentsBean comments;

    public String getAvgComment() {
        return avgComment;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public CommentsBean getComments() {
        return comments;
    }

    public static class CommentsBean implements Serializable {
        private List<RecordsBean> records;

        public List<RecordsBean> getRecords() {
            return records;
        }

        public static class RecordsBean implements Serializable {
            private String comment;
            private String headImg;
            private String nickName;
            private float scoreLevel;
            private String time;

            public String getComment() {
                return comment;
            }

            public String getHeadImg() {
                return headImg;
            }

            public String getNickName() {
                return nickName;
            }

            public float getScoreLevel() {
                return scoreLevel;
            }

            public String getTime() {
                return time;
            }
        }
    }
}
