/*
 * A named subject group with its lower levels, each having a code, an id, a name and a checked
 * flag that callers toggle while choosing.
 */
package cn.pribetra.app.entity.subject;

import java.io.Serializable;

import java.util.List;

public class SubjectChooseBean implements Serializable {
    private List<LowerLevelsBean> lowerLevels;
    private String name;

    public List<LowerLevelsBean> getLowerLevels() {
        return lowerLevels;
    }

    public String getName() {
        return name;
    }

    public static class LowerLevelsBean implements Serializable {
        private String code;
        private String id;
        private String name;
        /**
         * Selection lives on the item itself, so it starts false on every newly filled object and
         * is lost when the list is replaced by a new one.
         */
        private boolean checked;

        public String getCode() {
            return code;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
