/*
 * Builds a fixed in-memory set of batches. Each batch has a subject label, a name, a coin value
 * and Item cards with front and back text and a master value.
 */
package cn.pribetra.app.entity.learn;

import java.util.ArrayList;
import java.util.List;

public class KoujueData {
    /**
     * Each call builds a new list and new objects, so changes one caller makes to its result do
     * not show in another call's result. The result holds four batches with 4, 2, 1 and 2 items,
     * whose coin values are 0, 50, 30 and 0.
     */
    public static List<Batch> getBatches() {
        List<Batch> batches = new ArrayList<>();

        Batch b1 = new Batch("内科","内科高频口诀", 0);
        b1.items.add(new Item("青霉素过敏休克", "盐酸肾上腺素", 0));
        b1.items.add(new Item("成人脉率", "60-100 次/分", 1));
        b1.items.add(new Item("CPR 按压深度", "至少 5cm", 0));
        b1.items.add(new Item("测量血压袖带", "肘窝上 2-3cm", 0));
        batches.add(b1);

        Batch b2 = new Batch("外科", "外科速记口诀", 50);
        b2.items.add(new Item("无菌包潮湿", "须重新灭菌不可晾干", 0));
        b2.items.add(new Item("手术体位摆放", "避免神经损伤", 0));
        batches.add(b2);

        Batch b3 = new Batch("妇科", "妇产科考点", 30);
        b3.items.add(new Item("临产标志", "规律宫缩+宫口扩张", 0));
        batches.add(b3);

        Batch b4 = new Batch("基础", "基础护理口诀", 0);
        b4.items.add(new Item("无菌操作原则", "先洗手戴口罩", 1));
        b4.items.add(new Item("吸氧浓度", "依病情调节", 0));
        batches.add(b4);

        return batches;
    }

    public static class Item {
        public String front;
        public String back;
        public int master;

        /**
         * getBatches passes only 0 or 1 as master, and the constructor does no range check.
         */
        public Item(String front, String back, int master) {
            this.front = front;
            this.back = back;
            this.master = master;
        }
    }

    public static class Batch {
        /**
         * The fields are public and mutable, so any holder of a Batch can change them.
         */
        public String sub;
        public String name;
        public int coin;
        public List<Item> items;

        public Batch(String sub,String name, int coin) {
            this.sub = sub;
            this.name = name;
            this.coin = coin;
            // items starts as an empty ArrayList so getBatches can add to it right after
            // construction; a null list here would make those add calls throw.
            this.items = new ArrayList<>();
        }
    }
}
