package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class HomeCourse implements Serializable {
    private List<CourseClassRecommendsBean> courseClassRecommends;

    public List<CourseClassRecommendsBean> getCourseClassRecommends() {
        return courseClassRecommends;
    }

    public static class AdvertisementsBean implements Serializable {
        private String adLinkUrl;
        private String imageUrl;

        public String getAdLinkUrl() {
            return adLinkUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class BannersBean implements Serializable {
        private String banner;
        private String bannerLinkUrl;
        private String jumpPayload;
        private String jumpType;

        public String getBanner() {
            return banner;
        }

        public String getBannerLinkUrl() {
            return bannerLinkUrl;
        }

        public String getJumpPayload() {
            return jumpPayload;
        }

        public String getJumpType() {
            return jumpType;
        }
    }

    public static class CourseClassRecommendsBean implements Serializable {
        private String courseTypeId;
        private String iconUrl;
        private String name;
        private String type;

        public String getCourseTypeId() {
            return courseTypeId;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    public static class RecommendCourseBean implements Serializable {

        public static class RecordsBeanX implements Serializable {
            private String courseName;
            private String discount;
            private int displayType;
            private String imgUrl;
            private String price;
            private int type;

            public String getCourseName() {
                return courseName;
            }

            public String getDiscount() {
                return discount;
            }

            public int getDisplayType() {
                return displayType;
            }

            public String getImgUrl() {
                return imgUrl;
            }

            public String getPrice() {
                return price;
            }

            public int getType() {
                return type;
            }
        }
    }
}
