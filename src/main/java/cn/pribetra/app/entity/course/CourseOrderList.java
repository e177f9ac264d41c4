package cn.pribetra.app.entity.course;

import java.io.Serializable;

import java.util.List;

public class CourseOrderList implements Serializable {
    private OrderPageBean orderPage;

    public OrderPageBean getOrderPage() {
        return orderPage;
    }

    public static class OrderPageBean implements Serializable {
        private List<RecordsBean> records;

        public List<RecordsBean> getRecords() {
            return records;
        }

        public static class RecordsBean implements Serializable {
            private List<CourseInfosBean> courseInfos;
            private String expressId;
            private String expressName;
            private String expressNo;
            private String expressUrl;
            private int isDelivery;
            private String orderNo;
            private String postId;
            private String receiverAddress;
            private String status;

            public List<CourseInfosBean> getCourseInfos() {
                return courseInfos;
            }

            public String getExpressId() {
                return expressId;
            }

            public String getExpressName() {
                return expressName;
            }

            public String getExpressNo() {
                return expressNo;
            }

            public String getExpressUrl() {
                return expressUrl;
            }

            public int getIsDelivery() {
                return isDelivery;
            }

            public String getOrderNo() {
                return orderNo;
            }

            public String getPostId() {
                return postId;
            }

            public String getReceiverAddress() {
                return receiverAddress;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
