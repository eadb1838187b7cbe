/*
 * A player-owned copy of an equipment template: a uid, a grade that starts at the template's type,
 * per-slot bonus stats that start at zero, and the shared template from GameUtil2.getEquipment.
 * Each constructor increments the template's refCount and stores the template in
 * GameUtil2.equipmentCache under its id. dispose undoes this through template.release. The first
 * constructor takes a given uid and does not load parts. The second loads parts and picks a new
 * uid.
 */
package unnamed;

public final class EquipmentData {
	public int uid;
	public byte grade;
	public int[] stats;
	public Equipment template;

	public EquipmentData(int uid, short equipId) {
		this.template = GameUtil2.getEquipment(equipId, false);
		this.grade = this.template.type;
		int slotCount = GameUtil2.heroStatSlots.length;
		this.stats = new int[slotCount];

		for (int i = 0; i < slotCount; ++i) {
			this.stats[i] = 0;
		}

		this.uid = uid;
		++this.template.refCount;
		GameUtil2.equipmentCache.put((new StringBuffer()).append(this.template.id).toString(), this.template);
	}

	/**
	 * Takes the uid one above the highest in activeUnits: uids 1 and 4 give 5, and an empty list
	 * gives 1.
	 */
	public EquipmentData(short equipId) {
		this.template = GameUtil2.getEquipment(equipId, true);
		this.grade = this.template.type;
		int slotCount = GameUtil2.heroStatSlots.length;
		this.stats = new int[slotCount];
		int count;
		for (count = 0; count < slotCount; ++count) {
			this.stats[count] = 0;
		}

		count = GameUtil2.activeUnits.size();
		int maxSlot = 0;

		// new items take the uid after the highest one in use
		for (int i = 0; i < count; ++i) {
			EquipmentData other = (EquipmentData) GameUtil2.activeUnits.elementAt(i);
			maxSlot = other.uid > maxSlot ? other.uid : maxSlot;
		}

		this.uid = maxSlot + 1;
		++this.template.refCount;
		GameUtil2.equipmentCache.put((new StringBuffer()).append(this.template.id).toString(), this.template);
	}

	/**
	 * Only grades 1 to 8 advance, so 9 is the ceiling and grade 0 never upgrades. Each slot whose
	 * template attribute is positive gains randomRange(attr / 5, attr >> 2). For example, an
	 * attribute of 40 gives a range of 8 to 10.
	 */
	public final void upgrade() {
		if (this.grade > 0 && this.grade < 9) {
			++this.grade;
			int slotCount = GameUtil2.heroStatSlots.length;

			for (int i = 0; i < slotCount; ++i) {
				if (this.template.attributes[i] > 0) {
					int low = this.template.attributes[i] / 5;
					int high = this.template.attributes[i] >> 2;
					this.stats[i] += GameUtil.randomRange(low, high);
				}
			}

		}
	}

	/**
	 * The object can't be used afterwards. A second call throws, because template is null.
	 */
	public final void dispose() {
		this.stats = null;
		this.template.release();
		this.template = null;
	}
}
