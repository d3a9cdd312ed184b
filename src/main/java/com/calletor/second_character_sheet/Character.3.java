package com.calletor.second_character_sheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calletor.second_character_sheet.model.Activatable;
import com.calletor.second_character_sheet.items.Armor;
import com.calletor.second_character_sheet.model.Item;
import com.calletor.second_character_sheet.model.Shield;
import com.calletor.second_character_sheet.items.Weapon;
import com.calletor.second_character_sheet.model.Weapon2;

// Character data. Holds the money and equipment tracking (Conditions with its containers
// and entries) and a small ability score holder.
public class Character {
    public static final String[] ABILITY_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};
    public static final String[] SAVE_NAMES = {"Fortitude", "Reflex", "Will"};
    public static final String[] TRADITION_NAMES = {"Arcane", "Divine", "Occult", "Primal"};
    int selectedIndex = -1;
    BuildData feats = new BuildData();
    AbilityScores abilities = new AbilityScores();
    ArmorData armor = new ArmorData();
    ArmorState skills = new ArmorState();
    Resources2 armor2 = new Resources2();
    WeaponProficiencies weapons = new WeaponProficiencies();
    SkillState conditions = new SkillState();
    AttackState spellcasting = new AttackState();
    AbilityScores2 abilityScores = new AbilityScores2();
    Conditions feats2 = new Conditions();

    public class Conditions{
        List<Container> containers = new ArrayList<Container>();
        int copper = 0;
        int silver = 0;
        int gold = 0;
        int platinum = 0;

        /**
         * status is 0 for normal rows, 1 for a pending addition and 2 for a pending removal,
         * matching transactionState. partner links a split-off pending row and its source stack
         * both ways.
         */
        public class EquipmentEntry{
            ItemInfo item;
            int count;
            boolean equipped;
            boolean invested;
            boolean custom;
            int status;

            EquipmentEntry partner;

            public EquipmentEntry(){
                item = new ItemInfo();
                count = 1;
                equipped = false;
                invested = false;
                custom = true;
                status = 0;
                partner = null;
            }

            public EquipmentEntry(ItemInfo info, int count){
                this.item = info;
                this.count = count;
                equipped = false;
                invested = false;
                custom = false;
                status = 0;
                partner = null;
            }
            /**
             * Returns null for status 1. Rows pending removal (status 2) are still written.
             */
            public JSONObject toJson(){
                //Pending purchases are not stored as part of the character data
                if (status == 1){
                    return null;
                }
                JSONObject oTo = new JSONObject();
                try {
                    if (item != null) {
                        oTo.put("equipment", item.toJson());
                    }
                    if (count != 1){
                        oTo.put("count", count);
                    }
                    if (equipped){
                        oTo.put("equipped", "true");
                    }
                    if (invested) {
                        oTo.put("invested", "true");
                    }
                    if (custom) {
                        oTo.put("custom", "true");
                    }
                } catch (Exception e) {

                }
                return oTo;
            }

            public void fromJson(JSONObject oFrom){
                if (oFrom == null) {
                    return;
                }
                item = new ItemInfo();
                JSONObject oFrom2 = oFrom.optJSONObject("equipment");
                if (oFrom2 != null) {
                    item.fromJson(oFrom2);
                }
                count = oFrom.optInt("count");
                // Flags are written as the string "true"; org.json's optBoolean accepts that
                // string as true.
                equipped = oFrom.optBoolean("equipped");
                invested = oFrom.optBoolean("invested");
                custom = oFrom.optBoolean("custom");
            }

        }

        public class ItemInfo{
            String name;
            String displayName;
            int cost;
            int bulk;
            int baseUnit;
            int typeCode;

            public ItemInfo(){
                name = "";
                displayName = "";
                cost = 0;
                bulk = 0;
                baseUnit = 1;
                typeCode = 0;
            }
            public ItemInfo(Item item){
                name = item.name;
                displayName = item.displayName;
                cost = item.priceInCopper;
                bulk = item.bulk;
                baseUnit = item.getMultiple();
                // The checks run in this order and the first match sets typeCode.
                if (item instanceof Weapon2) {
                    typeCode = 1;
                } else if (item instanceof Armor) {
                    typeCode = 2;
                } else if (item instanceof Weapon) {
                    typeCode = 3;
                } else {
                    typeCode = 0;
                }
            }

            /**
             * Default values are omitted and restored by fromJson's defaults. Zero or negative
             * cost and bulk are dropped, so they read back as 0.
             */
            public JSONObject toJson(){
                JSONObject oTo = new JSONObject();
                try {
                    oTo.put("name", name);
                    if (!displayName.isEmpty()){
                        oTo.put("displayname", displayName);
                    }
                    if (cost > 0){
                        oTo.put("cost", cost);
                    }
                    if (bulk > 0){
                        oTo.put("bulk", bulk);
                    }
                    if (baseUnit > 1){
                        oTo.put("baseunit", baseUnit);
                    }
                    if (typeCode > 0){
                        oTo.put("typecode", typeCode);
                    }
                }catch (Exception e){

                }
                return oTo;
            }

            public String getDisplayName(){
                if (displayName != null && !displayName.isEmpty()){
                    return displayName;
                }
                return name;
            }

            public void fromJson(JSONObject oFrom){
                if (oFrom == null){
                    return;
                }
                name = oFrom.optString("name");
                displayName = oFrom.optString("displayname");
                cost = oFrom.optInt("cost");
                bulk = oFrom.optInt("bulk");
                baseUnit = oFrom.optInt("baseunit", 1);
                typeCode = oFrom.optInt("typecode");
            }

            @Override
            public boolean equals(Object other){
                if (!(other instanceof ItemInfo)){
                    return false;
                }
                return this.name.equalsIgnoreCase(((ItemInfo)other).name)
                        && this.displayName.equalsIgnoreCase(((ItemInfo)other).displayName)
                        && this.cost == ((ItemInfo)other).cost
                        && this.bulk == ((ItemInfo)other).bulk;
            }

        }

        public class Container{
            String name;
            boolean collapsed;
            List<EquipmentEntry> stacks;

            public Container(){
                name = "";
                collapsed = false;
                stacks = new ArrayList<EquipmentEntry>();
            }

            public Container(String containerName){
                name = containerName;
                collapsed = false;
                stacks = new ArrayList<EquipmentEntry>();
            }
            /**
             * Returns the index of the stack that received the units, or -1 for a null item.
             */
            public int addStack(ItemInfo item, int count){
                int index = -1;
                if(item != null) {
                    EquipmentEntry existingEquipment = findStack(item);
                    if (existingEquipment != null) {
                        existingEquipment.count += count;

                    } else {
                        EquipmentEntry newEquipment = new EquipmentEntry(item, count);
                        stacks.add(newEquipment);
                        existingEquipment = newEquipment;
                    }
                    index = stacks.indexOf(existingEquipment);
                    // Expanding the container keeps the changed stack visible in the flat list.
                    collapsed = false;
                }
                return index;
            }

            public int addItem(Item item){
                return addStack(new ItemInfo(item), item.getMultiple());
            }

            /**
             * Commits pending rows. State 1 folds each split-off addition back into its stack, or
             * clears the status of a row that was pending as a whole. State 2 deletes rows pending
             * removal. Partner links must point both ways to be folded.
             */
            public void clearPending(int state){
                Iterator<EquipmentEntry> iterator = stacks.iterator();
                while (iterator.hasNext()) {
                    EquipmentEntry iterEquipment = iterator.next();
                    if (state == 1 && iterEquipment.status == 1) {  //Delete the equipment entry, but add the count to the equipment entry for the -1 count
                        if (iterEquipment.partner == null || iterEquipment.partner.partner == null){
                            iterEquipment.status = 0;
                            continue;
                        }
                        iterEquipment.partner.count += iterEquipment.count;
                        iterEquipment.partner.partner = null;
                    } else if (state == 2 && iterEquipment.status == 2){
                        if (iterEquipment.partner != null) {
                            iterEquipment.partner.partner = null;
                        }
                    } else{
                        continue;
                    }
                    // Use the Iterator's remove method which works during iteration
                    iterator.remove();
                }
            }

            /**
             * Undoes pending rows, the reverse of clearPending. State 1 deletes pending additions;
             * the original stack already had that unit taken off when it was split. State 2 folds
             * pending removals back into their stacks.
             */
            public void resolvePending(int state){
                Iterator<EquipmentEntry> iterator = stacks.iterator();
                while (iterator.hasNext()) {
                    EquipmentEntry iterEquipment = iterator.next();
                    if (state == 1 && iterEquipment.status == 1) {
                        if (iterEquipment.partner != null && iterEquipment.partner.partner != null){
                            iterEquipment.partner.partner = null;
                        }
                    } else if (state == 2 && iterEquipment.status == 2){
                        if (iterEquipment.partner == null || iterEquipment.partner.partner == null){
                            iterEquipment.status = 0;
                            continue;
                        }
                        iterEquipment.partner.count += iterEquipment.count;
                        iterEquipment.partner.partner = null;
                    } else{
                        continue;
                    }
                    // Use the Iterator's remove method which works during iteration
                    iterator.remove();
                }
            }

            public JSONObject toJson(){
                JSONObject oTo = new JSONObject();
                try {
                    oTo.put("name", name);
                    JSONArray aStacks = new JSONArray();
                    for(EquipmentEntry equipment : stacks){
                        // Null results, which are pending additions, are left out of the list.
                        if (equipment.toJson() != null) {
                            aStacks.put(equipment.toJson());
                        }
                    }
                    //Skip this field entirely if the container's stack list is empty
                    if (aStacks.length() > 0) {
                        // collapsed is written only with a non-empty list, matching
                        // toggleCollapsed, which never collapses an empty container.
                        if (collapsed){
                            oTo.put("collapsed", "true");
                        }
                        oTo.put("equipmentlist", aStacks);
                    }
                }catch (Exception e){

                }
                return oTo;
            }

            public int getBulk(int index){
                if (index < 0 || index >= stacks.size()){
                    return 0;
                }
                // Rounds down to a multiple of 10. Bulk 3 times 5 items gives 15, which counts as
                // 10; bulk 1 times 9 items counts as 0.
                return (stacks.get(index).item.bulk * stacks.get(index).count)/10 * 10;
            }

            public int getValue(int index){
                if (index < 0 || index >= stacks.size()){
                    return 0;
                }
                // Cost is per baseUnit items, with integer division. Cost 10, count 5, baseUnit 10
                // gives 5. baseUnit defaults to 1 in both the constructor and fromJson.
                return (stacks.get(index).item.cost * stacks.get(index).count) / stacks.get(index).item.baseUnit;
            }

            public EquipmentEntry getStack(int index){
                if (index < 0 || index >= stacks.size()){
                    return null;
                }
                return stacks.get(index);
            }

            /**
             * Only non-custom stacks match. ItemInfo.equals compares name and displayName without
             * case, plus cost and bulk; baseUnit and typeCode are ignored.
             */
            public EquipmentEntry findStack(ItemInfo item){
                if (item != null) {
                    for (EquipmentEntry equipment : stacks) {
                        if (!equipment.custom && equipment.item.equals(item)) {
                            return equipment;
                        }
                    }
                }
                return null;
            }

            public int totalBulk(){
                int total = 0;
                for (int i = 0; i < stacks.size(); i++){
                    total += getBulk(i);
                }
                return total;
            }

            public int totalValue(){
                int total = 0;
                for (int i = 0; i < stacks.size(); i++){
                    total += getValue(i);
                }
                return total;
            }

            /**
             * Moves one unit of a status-0 stack into a pending partner row. Calls on a pending
             * row are ignored. A stack of 3 goes to 2 + partner 1, then 1 + partner 2, and the
             * next call folds the partner back into a single stack of 3.
             */
            public void setStackStatus(int index, int status){
                EquipmentEntry equipment = getStack(index);
                if (equipment == null || equipment.status != 0){
                    return;
                }
                // A single-unit stack is marked in place. Otherwise a partner is split off and
                // inserted right after the stack. The partner is built with the no-argument
                // constructor, so it is custom and findStack never merges into it.
                if (equipment.partner == null){
                    if (equipment.count == 1){
                        equipment.status = status;
                    } else {
                        equipment.count -= 1;
                        EquipmentEntry partner = new EquipmentEntry();
                        partner.item = equipment.item;
                        partner.status = status;
                        partner.partner = equipment;
                        equipment.partner = partner;
                        stacks.add(index + 1, partner);
                    }
                } else{
                    // Moving the last unit would leave an empty stack, so the partner is folded
                    // back and removed instead.
                    if (equipment.count == 1){
                        equipment.count += equipment.partner.count;
                        stacks.remove(equipment.partner);
                        equipment.partner = null;
                    } else{
                        equipment.count -= 1;
                        equipment.partner.count += 1;
                    }
                }
            }
            public void fromJson(JSONObject oFrom){
                if (oFrom == null){
                    return;
                }
                name = oFrom.optString("name");
                stacks = new ArrayList<EquipmentEntry>();
                collapsed = oFrom.optBoolean("collapsed");
                JSONArray aStacks = oFrom.optJSONArray("equipmentlist");
                if (aStacks == null){
                    return;
                }
                for (int i = 0; i < aStacks.length(); i++){
                    JSONObject oEquipmentTo = aStacks.optJSONObject(i);
                    if (oEquipmentTo != null){
                        EquipmentEntry newEquipment = new EquipmentEntry();
                        newEquipment.fromJson(oEquipmentTo);
                        stacks.add(newEquipment);
                    }
                }
            }

            /**
             * A collapsed container still shows its header row; only its stacks are hidden.
             */
            public int visibleCount(){
                if(stacks == null || collapsed){
                    return 0;
                }
                return stacks.size();
            }

            public void toggleCollapsed(){
                // An empty container cannot be collapsed; a collapsed one always expands.
                collapsed = !collapsed && (stacks.size() > 0);
            }
        }

        int transactionState = 0; //0 for view; 1 for add-equipment; 2 for remove-equipment
        /**
         * Holds the items of the current purchase. It is not in containers, so it is never saved
         * or counted in totalBulk.
         */
        Container pending = new Container();

        /**
         * addContainer skips names already present, ignoring case.
         */
        public Conditions(){
            addDefaultContainers();
        }
        /**
         * Coin codes are 0, 1, 2 and 4. Code 3 and any other code read as 0 here and are ignored
         * by setCoin.
         */
        public int getCoin(int coinCode){
            switch (coinCode){
                case 0:
                    return copper;
                case 1:
                    return silver;
                case 2:
                    return gold;
                case 4:
                    return platinum;
                default:
                    return 0;
            }
        }

        public void setCoin(int coinCode, int amount){
            switch (coinCode){
                case 0:
                    copper = amount;
                    break;
                case 1:
                    silver = amount;
                    break;
                case 2:
                    gold = amount;
                    break;
                case 4:
                    platinum = amount;
                    break;
                default:
                    break;
            }
        }

        public Container findContainer(String containerName){
            if (containers == null){
                return null;
            }
            for (Container container: containers){
                if (container.name.equalsIgnoreCase(containerName)){
                    return container;
                }
            }
            return null;
        }

        /**
         * Maps a flat list row to a Container header or an EquipmentEntry. Each container takes
         * one header row plus visibleCount() rows. With visible counts 2, 0 and 3, rows 0, 3 and 4
         * are headers and row 5 is the third container's first stack. Returns null past the end.
         */
        public Object getEntry(int index){
            int i = 0;
            int j = 0;
            while (i < containers.size()){
                j += 1 + containers.get(i).visibleCount();
                if (index < j){
                    if (index == j - (1 + containers.get(i).visibleCount())){
                        return containers.get(i);
                    }
                    // Offset of index within this container's stack rows. For row 5 above: 5 - 8 +
                    // 4 - 1 = 0.
                    return containers.get(i).getStack(index - j + (1 + containers.get(i).visibleCount()) - 1);
                }
                i++;
            }
            return null;
        }

        public void addContainer(String containerName){
            if(findContainer(containerName) == null){
                containers.add(new Container(containerName));
            }
        }

        /**
         * Routes the item by type to a default container; the first matching check wins. Other
         * types are not added anywhere, and addItem never targets "Misc".
         */
        public void addItem(Item item){
            Container targetContainer = null;
            if (item instanceof Weapon2){
                targetContainer = findContainer("Weapons");
            } else if (item instanceof Armor || item instanceof Shield){
                targetContainer = findContainer("Armor");
            } else if (item instanceof Activatable){
                targetContainer = findContainer("Consumables");
            } else if (item instanceof Weapon){
                targetContainer = findContainer("Equipment");
            }
            if (targetContainer != null){
                int index = targetContainer.addItem(item);
                // In add mode one unit is marked pending, and the item is mirrored into pending so
                // commitPurchase can price it.
                if (transactionState == 1 && index >= 0){
                    targetContainer.setStackStatus(index, transactionState);
                    pending.addItem(item);
                }
            }
        }

        /**
         * During a transaction the matching pending stack is also reduced by the removed count,
         * and dropped when nothing of it is left.
         */
        public void removeEntry(EquipmentEntry equipment){
            if (transactionState > 0){
                if (equipment != null && equipment.item != null){
                    EquipmentEntry equipment2 = pending.findStack(equipment.item);
                    if (equipment2 != null){
                        if (equipment.count >= equipment2.count) {
                            pending.stacks.remove(equipment2);
                        } else{
                            equipment2.count -= equipment.count;
                        }
                    }
                }
            }
            // EquipmentEntry does not override equals, so contains and remove match this exact
            // object. Only the first container holding it is changed.
            for (Container container: containers) {
                if (container.stacks.contains(equipment)) {
                    container.stacks.remove(equipment);
                    break;
                }
            }
        }
        public void fromJson(JSONObject oFrom){
            if (oFrom == null){
                return;
            }
            // Replaces the containers wholesale; default containers are not re-added. Without a
            // containerlist the list stays empty, and addItem then finds no target.
            containers = new ArrayList<Container>();
            JSONArray aContainers = oFrom.optJSONArray("containerlist");
            if (aContainers != null){
                for (int i = 0; i < aContainers.length(); i++){
                    JSONObject oContainer = aContainers.optJSONObject(i);
                    if (oContainer != null){
                        Container newContainer = new Container();
                        newContainer.fromJson(oContainer);
                        containers.add(newContainer);
                    }
                }
            }
            copper = oFrom.optInt("cp");
            silver = oFrom.optInt("sp");
            gold = oFrom.optInt("gp");
            platinum = oFrom.optInt("pp");
        }

        public JSONObject toJson(){
            JSONObject oTo = new JSONObject();
            try {
                JSONArray aContainers = new JSONArray();
                for(int i = 0; i < containers.size(); i++){
                    aContainers.put(containers.get(i).toJson());
                }
                //Skip the containerlist field entirely if the containers list is empty
                if (aContainers.length() > 0) {
                    oTo.put("containerlist", aContainers);
                }

                if (copper > 0){
                    oTo.put("cp", copper);
                }
                if (silver > 0){
                    oTo.put("sp", silver);
                }
                if (gold > 0){
                    oTo.put("gp", gold);
                }
                if (platinum > 0){
                    oTo.put("pp", platinum);
                }
            } catch (Exception e){

            }
            return oTo;
        }

        /**
         * The order of this list is the order of containers in the flat list.
         */
        public void addDefaultContainers(){
            final String[] DEFAULT_CONTAINERS = {"Weapons", "Armor", "Equipment", "Consumables", "Misc"};
            for (int i = 0; i < DEFAULT_CONTAINERS.length; i++){
                addContainer(DEFAULT_CONTAINERS[i]);
            }
        }

        public int totalBulk(){
            int total = 0;
            for (Container container: containers){
                total += container.totalBulk();
            }
            return total;
        }

        /**
         * Row count for the layout used by getEntry and isGroupIndex. For the example there, 3 + 1
         * + 4 = 8.
         */
        public int flatSize(){
            int i = 0;
            for (Container container: containers){
                i += 1 + container.visibleCount();
            }
            return i;
        }

        /**
         * Uses the same row layout as getEntry. True only for header rows.
         */
        public boolean isGroupIndex(final int index){
            int i = 0;
            int j = 0;
            while (i < containers.size()){
                if (index == j){
                    return true;
                } else if (index < j) {
                    return false;
                }
                j += 1 + containers.get(i).visibleCount();
                i++;
            }
            return false;
        }

        /**
         * 1 sp = 10 cp, 1 gp = 100 cp, 1 pp = 1000 cp. For 3 cp, 2 sp, 1 gp and 1 pp the total is
         * 1123.
         */
        public int totalCopper(){
            return (copper + (10 * silver) + (100 * gold) + (1000 * platinum));
        }

        public void commitPurchase(){
            if (transactionState != 1){
                return;
            }
            int priceInCopper = pending.totalValue();
            // The purchase still goes through when funds fall short; all coins are just set to
            // zero.
            if (priceInCopper > totalCopper()){
                copper = 0;
                silver = 0;
                gold = 0;
                platinum = 0;
            }else{
                spendCopper(priceInCopper);
            }
            for (Container container: containers){
                container.clearPending(transactionState);
            }
            pending.stacks.clear();
            transactionState = 0;
        }

        /**
         * Discards pending additions and restores pending removals for the current state. openMode
         * keeps the transaction state for the next turn.
         */
        public void finishTurn(boolean openMode){
            for (Container container: containers){
                container.resolvePending(transactionState);
            }
            if (!openMode) {
                transactionState = 0;
            }
        }
        /**
         * Takes a price in copper and pays it from the smallest coins upward, giving change in
         * smaller coins. Callers keep price within totalCopper(); commitPurchase zeroes every coin
         * instead of calling this when the price is higher.
         */
        public void spendCopper(int price) {
            if (price <= copper) {
                copper = copper - price;
            } else if (price <= copper + (silver * 10)) {
                // Only as much silver as needed is broken, rounded up, and the surplus returns as
                // copper. With copper 3, silver 5 and price 25: sp 22, sponew 3, so copper becomes
                // 8 and silver 2 (53 - 25 = 28).
                int sp = price - copper;
                int sponew = (sp / 10);
                if ((price - copper) % 10 > 0){
                    sponew += 1;
                }
                copper = (sp - (sponew * 10)) * -1;
                silver = silver - sponew;
            } else if (price <=  copper + (silver * 10) + (gold * 100)) {

                // All copper and silver are spent first, then whole gold coins are broken, and the
                // change (under 100) is split back into copper and silver. With copper 5, silver
                // 2, gold 3 and price 250: gp 225, gpnew 3, changedgp -75, so gold 0, silver 7,
                // copper 5.
                int gp = price - (copper + (10 * silver));
                int gpnew = (gp / 100);
                if ((gp % 100) > 0){
                    gpnew += 1;
                }
                int changedgp = gp - (gpnew * 100);
                gold = gold - gpnew;
                copper = (changedgp * -1) % 10;
                silver = (changedgp * -1) / 10;
            } else {
                // Copper, silver and gold are all spent, then whole platinum coins are broken, and
                // the change (under 1000) is split into gold, silver and copper. With gold 2,
                // platinum 2 and price 1500: pp 1300, ppnew 2, changedpp -700, so platinum 0 and
                // gold 7.
                int pp = price - (copper + (10 * silver) + (100 * gold));
                int ppnew = (pp / 1000);
                if ((pp % 1000) > 0){
                    ppnew += 1;
                }
                int changedpp = pp - (ppnew * 1000);
                platinum = platinum - ppnew;
                copper = (changedpp * -1) % 10;
                silver = ((changedpp * -1) % 100) / 10;
                gold = (changedpp * -1) / 100;
            }
        }
    }

    public class AbilityScores2 {
        public int strength = 0;
        public int dexterity = 0;
        public int constitution = 0;
        public int intelligence = 0;
        public int wisdom = 0;
        public int charisma = 0;

        public AbilityScores2() {}

        /**
         * Copies all six scores; other must not be null.
         */
        public AbilityScores2(AbilityScores2 other) {
            strength = other.strength;
            dexterity = other.dexterity;
            constitution = other.constitution;
            intelligence = other.intelligence;
            wisdom = other.wisdom;
            charisma = other.charisma;
        }
    }
}
