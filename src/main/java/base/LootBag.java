/*
 * Runs a dropped loot bag in the world: each update animates its sprite, removes the bag 120000 ms
 * after startTime, and waits until the player is within 80 pixels with inventory room. The bag
 * then moves up to 5 pixels per update toward the player and, once within 5 pixels, rolls every
 * entry of dropTable, paying gold or adding equipment or items, queuing a notice per outcome in
 * GameScreen.noticeQueue, and removing itself from GameScreen.lootBags. Items of type 4 also
 * consult GameScreen.questTargets and GameScreen.counters.
 */
package base;

import com.device.ui.lcd.Graphics;
import unnamed.EnemyData;
import unnamed.GameConfig;
import unnamed.GameUtil;
import unnamed.GameUtil2;
import unnamed.Item;
import unnamed.Equipment;
import unnamed.Sprite;

public final class LootBag extends Actor {
    public Sprite sprite;
    public EnemyData dropTable;
    /**
     * Milliseconds from System.currentTimeMillis; expiry is measured from it, so it must be set
     * when the bag is placed.
     */
    public long startTime;
    /**
     * Only ever set to true, so the bag keeps homing even if the player walks away.
     */
    private boolean collecting;

    @Override
    public final void update() {
        if (sprite != null) {
            sprite.play(-1);
            if (System.currentTimeMillis() - startTime > 120000) {
                removeFromWorld();
                sprite = null;
                return;
            }
            if (!collecting) {
                // Collecting starts within 80 px, but only if the bag holds fewer than 160 items;
                // otherwise the full-bag message is queued while in range and not already pending.
                if (GameUtil.distance(GameScreen.player.x, GameScreen.player.y, x, y) <= 80) {
                    if (GameScreen.player.inventory.size() >= 160) {
                        // The contains check stops the notice from being queued again on every
                        // update while the player stays in range.
                        if (!GameScreen.noticeQueue.contains("\u80CC\u5305\u7A7A\u95F4\u4E0D\u8DB3")) {
                            GameScreen.noticeQueue.addElement("\u80CC\u5305\u7A7A\u95F4\u4E0D\u8DB3");
                        }
                    } else {
                        collecting = true;
                    }
                }
                return;
            }
            int dx = GameScreen.player.x - x;
            int dy = GameScreen.player.y - y;
            int dist = (int) GameUtil.sqrt(dx * dx + dy * dy);
            boolean arrived;
            if (dist <= 5) {
                arrived = true;
            } else {
                // Integer step of about 5 along the line to the player, e.g. dx 30, dy 40, dist 50
                // moves by 3 and 4.
                x += dx * 5 / dist;
                y += dy * 5 / dist;
                // Measured again after the step, so the bag is collected on the same update it
                // comes within 5 pixels.
                dx = GameScreen.player.x - x;
                dy = GameScreen.player.y - y;
                arrived = ((int) GameUtil.sqrt(dx * dx + dy * dy)) <= 5;
            }
            if (arrived) {
                int nItems = dropTable.itemIds.length;
                for (int i = 0; i < nItems; i++) {
                    // randomRange(1, 100) above rewardChances[i] skips the entry, so a chance of 100
                    // always drops and 0 never does.
                    if (GameUtil.randomRange(1, 100) > dropTable.rewardChances[i]) {
                        continue;
                    }
                    switch (dropTable.rewardKinds[i]) {
                        case 1:
                            // Fifty is added to the table amount, e.g. 20 becomes 70 gold.
                            int gold = dropTable.rewardAmounts[i] + 50;
                            GameScreen.player.money += gold;
                            GameScreen.noticeQueue.addElement("\u83B7\u5F97\u91D1\u94B1\uFF1A" + gold);
                            break;
                        case 2:
                            // Equipment is added with kind 1 and items with kind 2; a false result
                            // queues the same notice as the full-bag check.
                            if (GameScreen.player.tryAddItem(1, dropTable.itemIds[i], dropTable.rewardAmounts[i])) {
                                Equipment eq = GameUtil2.getEquipment(dropTable.itemIds[i], false);
                                GameScreen.noticeQueue.addElement("\u83B7\u5F97\u88C5\u5907\uFF1A" + eq.name + "\u00D7" + dropTable.rewardAmounts[i]);
                            } else {
                                GameScreen.noticeQueue.addElement("\u80CC\u5305\u7A7A\u95F4\u4E0D\u8DB3");
                            }
                            break;
                        case 3:
                            Item dropItem = GameUtil2.getItem(dropTable.itemIds[i]);
                            boolean canDrop = true;
                            int counterIdx = -1;
                            if (dropItem.type == 4) {
                                // 此类物品只在奖励队列中有对应条目且计数未满时掉落
                                canDrop = false;
                                int rqSize = GameScreen.questTargets.size();
                                for (int r = 0; r < rqSize; r++) {
                                    int[] rq = (int[]) GameScreen.questTargets.elementAt(r);
                                    // Only the first entry with rq[1] 2 and a matching id counts;
                                    // e.g. rq[3] 5 with counters[rq[4]] at 4 allows one more drop,
                                    // at 5 none.
                                    if (rq[1] == 2 && rq[2] == dropTable.itemIds[i]) {
                                        if (GameScreen.counters[rq[4]] < rq[3]) {
                                            counterIdx = rq[4];
                                            canDrop = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (canDrop) {
                                if (GameScreen.player.tryAddItem(2, dropTable.itemIds[i], dropTable.rewardAmounts[i])) {
                                    // The counter rises only when the item was actually added.
                                    if (counterIdx >= 0) GameScreen.counters[counterIdx]++;
                                    GameScreen.noticeQueue.addElement("\u83B7\u5F97\u7269\u54C1\uFF1A" + dropItem.name + "\u00D7" + dropTable.rewardAmounts[i]);
                                } else {
                                    GameScreen.noticeQueue.addElement("\u80CC\u5305\u7A7A\u95F4\u4E0D\u8DB3");
                                }
                            }
                            break;
                    }
                }
                // Removal comes after every entry is rolled, so each entry is tried once per bag.
                removeFromWorld();
                clearSprite();
            }
        } else {
            // A bag without a sprite is removed on its next update.
            removeFromWorld();
            sprite = null;
        }
    }

    @Override
    public final void render(Graphics g) {
        int sx = x - GameScreen.worldView.cameraX;
        int sy = y - GameScreen.worldView.cameraY;
        // Drawn only within 48 pixels beyond any screen edge, after subtracting the camera offset
        // from the world position.
        if (sx >= -48 && sy >= -48 && sx <= GameConfig.screenWidth + 48 && sy <= GameConfig.screenHeight + 48
                && sprite != null)
            sprite.draw(g, sx, sy);
    }

    @Override
    protected final void removeFromWorld() {
        GameScreen.lootBags.removeElement(this);
    }

    @Override
    protected final void clearSprite() {
        sprite = null;
    }
}
