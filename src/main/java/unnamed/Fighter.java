package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a combatant (battle unit) during battle.
 * 
 * This class is used both for party members (allies) and enemies. It tracks
 * stats, buffs, gear, skills and the sprite position and animation offsets.
 * 
 * Stats are stored in a 2D array where each row is a stat type and each
 * column contains: [value, bonus, percent, effective value, extra].
 * Buffs are stored with 3 values each: [type, value, remaining turns].
 */
public final class Fighter {

    /** Character kind index (selects the sprite) */
    public int kind;

    /** Sprite resource name for rendering */
    public String spriteName;

    /** Data entry ID this combatant was created from */
    public int index;

    /** Display name */
    public String name;

    /** Stat array: [statId][column] */
    public int[][] stats = new int[19][];

    /** Buff array: [statId][column] where columns = [type, value, remainingTurns] */
    public int[][] buffs = new int[19][3];

    /** Equipment slots (5 slots, indexed by item type - 10) */
    public short[] gear = new short[5];

    /** Skills */
    public short[] skills;

    /** Item list taken from the data entry */
    public short[] items;

    /** Position in an enemy's skill list */
    public int skillCursor;

    /** Whether this is an enemy (true) or ally (false) */
    public boolean enemy;

    /** Class taken from the data entry (what equipment it may wear) */
    public int classId;

    /**
     * Kept as given; this class never reads or writes it.
     */
    public int slot;

    /** When false, enemies blink for a few frames and then are no longer drawn */
    public boolean visible = true;

    /** True if stunned */
    public boolean stunned;

    public boolean ready = true;

    public boolean dead;

    /** HP change from the last effect (for the floating number) */
    public int lastHpChange;

    /** MP change from the last effect (for the floating number) */
    public int lastMpChange;

    /** Screen position X */
    public int posX;

    /** Screen position Y */
    public int posY;

    /** Animation X offset from posX */
    public int offsetX;

    /** Animation Y offset from posY */
    public int offsetY;

    /** Y offset of the floating number during the hit animation */
    public int effectY;

    /** The menu column that selecting this fighter opens, -1 for none */
    public byte column;

    /** Current animation state (0=idle, 1=hop, 2=shake, 3=advance, 4=hit) */
    private int state;

    /** Animation tick counter */
    private int stateTick;

    /** Hop animation X-offset table */
    private static byte[] hopOffsets = {3, -2, 2, -1, 1, 0, 0, 0, 0};

    /** Shake animation X-offset table */
    private static byte[] shakeOffsets = {1, -1, 1, -1, 1, -1, 0};

    /** Floating number Y-offset table for the hit animation */
    private static byte[] attackOffsets = {0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};

    /** Per-tick X movement table for effect 1 */
    private static byte[] flyOffsets = {0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0};

    /** Effect type: 0=none, 1=moving, other=fixed frame */
    public int effect = 0;

    /** Effect X position */
    public int effectDx;

    /** Effect Y position */
    public int effectDy;

    /** Row of its place in battle (0 top, 1 middle, 2 bottom) */
    public int row;

    /** Index among the fighters of its side */
    public int sideIndex;

    /** True once the HP number phase is over and the MP number is shown */
    private boolean finished;

    /** Tick counter of effect 1 */
    public int flyTick;

    /** Shake effect amount */
    public int shakeAmount;

    /** Frame counter for blinking out */
    public int skipFrames;

    /**
     * Only the data-entry constructor below builds a usable fighter; this one leaves stats rows
     * null.
     */
    private Fighter() {
    }

    /**
     * Initialize from an {@link FighterData} data entry.
     * For allies, stat 1 is additionally set from the level table.
     * 
     * @param dataId Key into the GameData data entries
     * @param isEnemy  Whether this combatant is an enemy
     */
    public Fighter(int dataId, boolean isEnemy) {
        // Data layout: stats[0] is the sprite kind, stats[1] the class, and stats[2..] become stat
        // ids 0.. in order.
        FighterData data = GameData.getFighterData(dataId);

        kind = data.stats[0];
        spriteName = new StringBuffer().append("fighter_").append(kind).toString();
        enemy = isEnemy;
        classId = data.stats[1];
        index = dataId;
        name = data.name;
        stats = new int[19][];

        // Initialize stat arrays for each stat type
        for (int s = 2; s < data.stats.length; s++) {
            // Columns start as [value, bonus 0, percent 100, effective = value, extra 0]. Data
            // longer than 21 entries overflows the 19 rows, and rows past the data stay null.
            stats[s - 2] = new int[] {data.stats[s], 0, 100, data.stats[s], 0};
        }

        // For allies: set stat 1 from the level table
        if (!isEnemy) {
            // Stat 0 column 0 is the level. The level table row is index - 1, so ally data ids
            // start at 1.
            int level = getStatValue(0, 0);
            int[] levels = GameData.levelTable[index - 1];
            // Each row starts at levels[0] and holds 8 entries per level after index 0. Example:
            // level 5, levels[0] = 3 gives entry 1 + 2 * 8 = 17.
            int experience = levels[1 + (level - levels[0]) * 8];
            setStatValue(1, 0, experience, true);
        }

        // Clone skills
        if (data.skills != null) {
            // Enemies copy fixed skill list; allies allocate 24 slots
            skills = enemy ? new short[data.skills.length] : new short[24];
            for (int si = 0; si < data.skills.length; si++)
                skills[si] = data.skills[si];
        } else {
            skills = new short[24];
        }

        // The same array object as the data entry, so writing into items also changes the entry.
        items = data.items;
    }

    /**
     * Decrements buff durations, or clears all of them.
     * 
     * @param skipAll True to clear all buff durations
     */
    public final void updateBuffs(boolean skipAll) {
        // Durations stop at 0, so an expired buff never goes negative and getEffectiveStat ignores
        // it.
        for (int i = 0; i < buffs.length; i++) {
            if (skipAll) {
                // Clear all buff durations
                buffs[i][2] = 0;
            } else if (buffs[i][2] > 0) {
                // Decrement buff duration by 1 turn
                buffs[i][2]--;
            }
        }
    }

    /**
     * Read a single stat value.
     * 
     * @param statId Stat type index
     * @param col    Column
     * @return Stat value
     */
    public final int getStatValue(int statId, int col) {
        return stats[statId][col];
    }

    /**
     * Write a stat value -- either set absolute or add delta.
     * 
     * @param statId Stat type index
     * @param col    Column
     * @param value  Value to set or delta to add
     * @param set    If true, replace value; if false, add to current
     */
    public final void setStatValue(int statId, int col, int value, boolean set) {
        if (set)
            stats[statId][col] = value;
        else
            stats[statId][col] += value;
    }

    /**
     * Save the stat arrays, skills, gear and stunned flag to the output stream.
     * Buffs and runtime combat flags are NOT saved.
     * 
     * @param out Output stream
     */
    public final void save(DataOutputStream out) {
        // Write order must match load: 19 stat rows, skills, gear, then stunned. Any failure
        // becomes a RuntimeException with no cause attached.
        try {
            // Serialize all stat sub-arrays
            for (int s = 0; s < stats.length; s++)
                GameUtil.writeIntArray(out, stats[s]);
            GameUtil.writeShortArray(out, skills);
            GameUtil.writeShortArray(out, gear);
            out.writeBoolean(stunned);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Restore saved state from the input stream.
     * 
     * @param in Input stream
     */
    public final void load(DataInputStream in) {
        // Arrays are replaced whole rather than filled in, and the stream must hold exactly 19
        // stat rows first.
        try {
            for (int s = 0; s < stats.length; s++)
                stats[s] = GameUtil.readIntArray(in);
            skills = GameUtil.readShortArray(in);
            gear = GameUtil.readShortArray(in);
            stunned = in.readBoolean();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Set the sprite draw position and reset animation offsets to zero.
     * 
     * @param x Target X position
     * @param y Target Y position
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        offsetX = 0;
        offsetY = 0;
        effectY = 0;
    }

    /**
     * Get the effective stat value considering active buffs.
     * If the stat has an active buff, the base value is modified:
     * - buff_type 1 (additive): base + delta
     * - other buff types (percentage): base * (100+delta)/100
     * 
     * @param statId Stat type index
     * @return Buffed effective stat value
     */
    public final int getEffectiveStat(int statId) {
        // Buffs modify the effective column 3, and only while remaining turns are above 0. Percent
        // example: 50 with +20 gives 50 * 120 / 100 = 60, truncated toward zero.
        int result = stats[statId][3];
        // Check if there is an active buff
        if (buffs[statId][2] > 0) {
            if (buffs[statId][0] == 1)
                // Additive buff
                result += buffs[statId][1];
            else
                // Percentage buff
                result = result * (100 + buffs[statId][1]) / 100;
        }
        return result;
    }

    /**
     * Begin a new animation state. Resets the tick counter and offsets.
     * 
     * @param newState Animation type: 0=idle, 1=hop, 2=shake, 3=advance, 4=hit
     */
    public final void startState(int newState) {
        state = newState;
        stateTick = 0;
        offsetX = 0;
        offsetY = 0;
        finished = false;
    }

    /**
     * Apply a normal attack to this combatant.
     * 
     * 1. Compute raw damage: -(attacker stat 6 - own stat 8) * 12 * modifier / 10
     * 2. If result is -1 or higher, use a small random damage (1-3)
     * 3. Add modifiers for stats 14-17 the attacker has active
     * 4. Add to current HP -- clamped against max HP
     * 5. Record the change in lastHpChange (for animation)
     * 
     * @param attacker The combatant performing the attack
     * @param powerMod Attack modifier
     */
    public final void applyAttack(Fighter attacker, int powerMod) {
        // Damage is negative, and powerMod 10 means x1. Example: attacker stat 6 = 30, own stat 8
        // = 10, mod 10 gives -20 * 12 * 10 / 10 = -240.
        int dmg = (-(attacker.getEffectiveStat(6) - getEffectiveStat(8)) * 12 * powerMod) / 10;
        // When defense matches or beats attack the formula gives zero or a gain, so a small random
        // hit replaces it.
        if (dmg >= -1)
            dmg = -(GameUtil.randomInt(3) + 1);

        // Apply modifiers of stats 14-17
        int baseDmg = dmg;
        // Each modifier scales baseDmg, not the running total, so they add rather than compound.
        // Example: -100 with own stat 14 column 3 = 50 gives -150.
        for (int eb = 14; eb <= 17; eb++) {
            // Only where the attacker has column 4 of this stat set
            if (attacker.getStatValue(eb, 4) != 0)
                dmg += baseDmg * getStatValue(eb, 3) / 100;
        }

        // Add to current HP
        int newHp = GameUtil.clamp(dmg + getStatValue(3, 0), getStatValue(2, 3));
        // The recorded change is what the clamp allowed, not the raw damage.
        lastHpChange = newHp - getStatValue(3, 0);
        setStatValue(3, 0, newHp, true);
        // Cleared so the hit animation shows no stale MP number from an earlier effect.
        lastMpChange = 0;
    }

    /**
     * Apply an item's effects, used by the given combatant, to this combatant.
     * 1. HP in effects[5]:
     *    - Same faction: effects[4]==1 -> absolute heal, else percentage of max HP
     *    - Other faction: effects[4]==1 -> absolute damage, else computed damage,
     *      modified by the stat named in effects[3]
     * 2. MP in effects[7] (negated for the other faction):
     *    - effects[6]==1 -> absolute MP change
     *    - else percentage change
     * 3. Status buffs in item.buffs
     */
    public final void applyItem(Fighter user, Item item) {
        short hpSpell;

        // HP effect (uses effects field at index 5)
        if ((hpSpell = item.effects[5]) != 0) {
            int healAmt = 0;

            // Same faction heals, other faction takes damage
            if (user.enemy == enemy) {
                if (item.effects[4] == 1) {
                    // Absolute HP restoration
                    healAmt = hpSpell;
                } else {
                    healAmt = getStatValue(2, 3) * hpSpell / 100;  // percentage heal
                }

                // Some item types remove stun
                if ((item.kind - 20) % 4 > 1)
                    stunned = false;
            } else {
                if (item.effects[4] == 1) {
                    // Absolute damage (negative)
                    healAmt = -hpSpell;
                } else {
                    // Example: user stat 7 = 50, hpSpell 100, own stat 9 = 10 gives -((6000 -
                    // 1440) / 100) = -45.
                    healAmt = -((user.getEffectiveStat(7) * hpSpell * 120 / 100 - getEffectiveStat(9) * 144) / 100);
                    // At least 1 point of damage, so a resisted spell never heals a foe.
                    if (healAmt > -1)
                        healAmt = -1;

                    // Apply the modifier of the stat named in effects[3]
                    int resBuff;
                    // effects[3] is a stat id whose column 3 acts as a percent: -45 with 20 gives
                    // -54.
                    if ((resBuff = item.effects[3]) != 0)
                        healAmt += healAmt * getStatValue(resBuff, 3) / 100;
                }
            }

            // Apply HP change -- clamped against max HP
            int hpAfter = GameUtil.clamp(healAmt + getStatValue(3, 0), getStatValue(2, 3));
            lastHpChange = hpAfter - getStatValue(3, 0);
            setStatValue(3, 0, hpAfter, true);
        } else {
            lastHpChange = 0;
        }

        // MP effect (uses effects field at index 7)
        int mpChange;
        if ((mpChange = item.effects[7]) != 0) {
            // The same MP value restores a same-side target and drains an opposing one.
            if (user.enemy != enemy)
                mpChange = -mpChange;  // Other faction loses MP
            int mpAfter;
            if (item.effects[6] == 1) {
                // Absolute MP change
                mpAfter = GameUtil.clamp(getStatValue(5, 0) + mpChange, getStatValue(4, 3));
            } else {
                // Percentage MP change
                mpAfter = getStatValue(4, 3);
                // A percent of max MP (stat 4 column 3). Example: max 80, +25 gives +20 before
                // clamping.
                mpAfter = GameUtil.clamp(getStatValue(5, 0) + mpAfter * mpChange / 100, mpAfter);
            }
            lastMpChange = mpAfter - getStatValue(5, 0);
            setStatValue(5, 0, mpAfter, true);
        } else {
            lastMpChange = 0;
        }

        // Apply status buffs from item data
        for (int bi = 0; item.buffs != null && bi < item.buffs.length; bi += 4)
            for (int bo = 0; bo < 3; bo++)
                buffs[item.buffs[bi]][bo] = item.buffs[bi + bo + 1];

        // Refresh column 4 of stat 10 with its effective value
        if (getStatValue(10, 4) != 0)
            setStatValue(10, 4, getEffectiveStat(10), true);
    }

    /**
     * Apply an item's effects to this combatant directly.
     * 1. Item types with type % 4 > 1 remove stun
     * 2. HP effect at effects[3] (percentage or absolute)
     * 3. MP effect at effects[5] (percentage or absolute)
     * 4. Stat modifiers from effects[6+] -- add to existing stat values
     *    and recalculate the effective stat [3]
     * 5. Status buffs in item.buffs
     */
    public final void applySkill(Item item) {
        // Unlike applyItem, the raw kind is tested here with no -20 offset.
        if (item.kind % 4 > 1)
            stunned = false;

        // Apply HP modification
        short hpMod;
        if ((hpMod = item.effects[3]) != 0) {
            int hpChange;
            // effects[2] == 1 means effects[3] is an absolute amount; otherwise it is a percent of
            // max HP.
            if (item.effects[2] == 1) {
                // Absolute HP change
                hpChange = GameUtil.clamp(getStatValue(3, 0) + hpMod, getStatValue(2, 3));
            } else {
                // Percentage HP change
                hpChange = getStatValue(2, 3);
                hpChange = GameUtil.clamp(getStatValue(3, 0) + hpChange * hpMod / 100, hpChange);
            }
            lastHpChange = hpChange - getStatValue(3, 0);
            setStatValue(3, 0, hpChange, true);
        } else {
            lastHpChange = 0;
        }

        // Apply MP modification
        short mpMod;
        if ((mpMod = item.effects[5]) != 0) {
            int mpChange;
            // Same flag/amount pairing for MP: effects[4] flags, effects[5] holds the amount.
            if (item.effects[4] == 1) {
                mpChange = GameUtil.clamp(getStatValue(5, 0) + mpMod, getStatValue(4, 3));
            } else {
                mpChange = getStatValue(4, 3);
                mpChange = GameUtil.clamp(getStatValue(5, 0) + mpChange * mpMod / 100, mpChange);
            }
            lastMpChange = mpChange - getStatValue(5, 0);
            setStatValue(5, 0, mpChange, true);
        } else {
            lastMpChange = 0;
        }

        // Apply stat modifiers from item data
        for (int sb = 6; sb < item.effects.length; sb += 2) {
            setStatValue(item.effects[sb], 0, item.effects[sb + 1], false);
            // Effective = (value + bonus) * percent / 100. Example: 40 + 10 at 100% = 50. Current
            // HP/MP are not clamped to a lowered max here.
            setStatValue(item.effects[sb], 3,
                    (getStatValue(item.effects[sb], 0) + getStatValue(item.effects[sb], 1))
                            * getStatValue(item.effects[sb], 2) / 100,
                    true);
        }

        // Apply status buffs from item data
        for (int bi = 0; item.buffs != null && bi < item.buffs.length; bi += 4)
            for (int bo = 0; bo < 3; bo++)
                buffs[item.buffs[bi]][bo] = item.buffs[bi + bo + 1];

        // Refresh column 4 of stat 10 with its effective value
        if (getStatValue(10, 4) != 0)
            setStatValue(10, 4, getEffectiveStat(10), true);
    }

    /**
     * Equip or unequip an item on this combatant.
     * If equipping:
     * 1. Unequip the existing item in the same slot
     * 2. Increment item.used count
     * If unequipping:
     * 1. Remove the item ID from the gear slot
     * 2. Decrement item.used count
     * Then applies the item's stat effects and recalculates effective stats.
     * The effect array holds triples from index 3:
     * [statId, column, amount, ...]
     * 
     * @param item  The item to equip or unequip
     * @param equip true = equip, false = unequip
     */
    public final void equipItem(Item item, boolean equip) {
        // -1 reverses every change below, so equip followed by unequip restores the same stats.
        int equipSign = -1;
        if (equip) {
            // If there is an existing gear piece in this slot, unequip it first
            if (gear[item.kind - 10] > 0)
                equipItem(GameData.findItem(gear[item.kind - 10]), false);
            equipSign = 1;
        }

        // Update the item's used count
        item.used += equipSign;
        // Update the gear slot ID (type 10-14 -> gear 0-4)
        gear[item.kind - 10] += equipSign * item.id;
        short[] eq = item.effects;
        // Apply equip effects: [statId, column, amount] triples starting at 3
        for (int ei = 3; eq != null && ei < eq.length; ei += 3) {
            // Triples [statId, column, amount] from index 3; any column may be changed, then
            // column 3 is recomputed.
            setStatValue(eq[ei], eq[ei + 1], eq[ei + 2] * equipSign, false);
            setStatValue(eq[ei], 3,
                    (getStatValue(eq[ei], 0) + getStatValue(eq[ei], 1)) * getStatValue(eq[ei], 2) / 100,
                    true);
        }

        // Clamp current HP and MP to max
        if (getStatValue(3, 0) > getStatValue(2, 3))
            setStatValue(3, 0, getStatValue(2, 3), true);
        if (getStatValue(5, 0) > getStatValue(4, 3))
            setStatValue(5, 0, getStatValue(4, 3), true);
    }

    /**
     * Update the combatant's animation state.
     * States:
     *   0 = idle
     *   1 = hop animation
     *   2 = shake animation
     *   3 = advance forward animation
     *   4 = hit animation (with number display)
     * @return true if idle, false if mid-animation
     */
    public final boolean update() {
        switch (state) {
            case 0:  // Idle: no offsets
                offsetX = 0;
                offsetY = 0;
                break;

            case 1:  // Hop animation: moves back and forth
                // The hop lasts 9 ticks and then returns to idle. Enemies face the other way, so
                // their offsets are mirrored.
                if (stateTick < hopOffsets.length) {
                    offsetX = hopOffsets[stateTick];
                    if (enemy)
                        offsetX = -offsetX;  // Mirror for enemies
                    offsetY = 0;
                } else {
                    startState(0);
                }
                break;

            case 2:  // Shake animation: small left-right oscillation
                if (stateTick < shakeOffsets.length) {
                    offsetX = shakeOffsets[stateTick];
                    if (enemy)
                        offsetX = -offsetX;
                    offsetY = 0;
                } else {
                    startState(0);
                }
                break;

            case 3:  // Advance forward animation
                // The fighter holds 20 px forward for 10 ticks, then snaps back.
                if (stateTick < 10) {
                    offsetX = 20;
                    if (enemy)
                        offsetX = -offsetX;
                    offsetY = 0;
                } else {
                    startState(0);
                }
                break;

            case 4:  // Hit animation with number display
                if (stateTick < attackOffsets.length) {
                    // If there is no HP change, skip the HP number phase
                    if (lastHpChange == 0 && stateTick == 0)
                        finished = true;
                    effectY = attackOffsets[stateTick];
                } else {
                    // After the HP number, show the MP number if there is one
                    if (!finished && lastMpChange != 0) {
                        finished = true;
                        // Set to 0 before the increment below, so the MP pass begins at table
                        // entry 1.
                        stateTick = 0;  // Reset tick for MP display phase
                    } else {
                        startState(0);
                    }
                }
                break;
        }

        // This also runs after startState(0), so idle states count from 1.
        stateTick++;

        // Also true on the tick an animation ends.
        return state == 0;
    }

    /**
     * Render the combatant sprite and any battle effects to the display.
     * Handles:
     * - Blinking out of hidden enemies
     * - Effect animations (moving effect type 1, fixed frame otherwise)
     * - Stunned frame for allies
     * - Shake offset decay
     * - Floating HP/MP numbers (addhp/subhp/addmp/submp)
     */
    public final void paint(Graphics g) {
        // Hidden enemies blink for a few frames, then are not drawn
        if (!visible && enemy) {
            // skipFrames is never reset here. Over 8 paints, frames 3 and 6 are skipped, then the
            // enemy is never drawn again.
            if (skipFrames > 7)
                return;
            skipFrames++;
            // Blink: skip one frame every 3
            if (skipFrames % 3 == 0)
                return;
        }

        TileSheet spr = GameData.findResource(spriteName);
        int sw = spr.getWidth();
        int sh = spr.getHeight();

        if (effect != 0) {
            int effFrame;
            int flyDx;

            if (effect == 1) {
                // Get the current X movement from the flyOffsets table
                if (flyTick < flyOffsets.length)
                    flyDx = flyOffsets[flyTick];
                else
                    flyDx = 0;

                // Ticks 4..7 use frame 2 and the rest frame 1; enemies use one frame lower.
                if (flyTick > 7 || flyTick <= 3)
                    effFrame = 1;
                else
                    effFrame = 2;

                if (enemy) {
                    // Mirror for enemy direction
                    effFrame--;
                    flyDx = -flyDx;
                }

                // effectDx accumulates: over the table the net move is -1 px (mirrored for
                // enemies), then it stops.
                effectDx += flyDx;
                flyTick++;
            } else {
                effFrame = enemy ? 0 : 3;
            }

            // Sprites are anchored bottom-centre, with the bottom 6 px below the given y. The
            // effect draws at effectDx/effectDy, not at posX/posY.
            drawSprite(spr, g, effFrame, effectDx + offsetX - sw / 2, effectDy + 6 + offsetY - sh);
        } else {
            // Normal state -- no effect animation
            effectDx = 0;
            // Effect positions are zeroed whenever no effect runs, so they must be set again each
            // time an effect starts.
            effectDy = 0;
            // Stunned allies use frame 5
            if (!enemy && stunned) {
                drawSprite(spr, g, 5, posX + offsetX - sw / 2, posY + 6 + offsetY - sh);
            }

            // Shake effect decay
            shakeAmount -= 2;
            if (shakeAmount < 0)
                shakeAmount = 0;

            if (enemy) {
                // Enemy: shake offset to the right
                drawSprite(spr, g, 0, posX + offsetX - sw / 2 + shakeAmount, posY + 6 + offsetY - sh);
            } else if (!stunned) {
                // Ally: shake offset to the left, frame 4 while hopping or shaking
                drawSprite(spr, g, state != 1 && state != 2 ? 0 : 4,
                        posX + offsetX - sw / 2 - shakeAmount, posY + 6 + offsetY - sh);
            }
        }

        // Reset clip to full screen
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

        // Draw floating HP/MP numbers
        if (state == 4 && (lastHpChange != 0 || lastMpChange != 0)) {
            if (!finished) {
                // HP number phase
                TileSheet numFont = GameData.findResource(lastHpChange > 0 ? "addhp" : "subhp");
                GameUtil.drawNumberWithFont(lastHpChange, 1, numFont, g, posX, posY + effectY - 7);
            } else {
                // MP number phase
                TileSheet numFont = GameData.findResource(lastMpChange > 0 ? "addmp" : "submp");
                GameUtil.drawNumberWithFont(lastMpChange, 1, numFont, g, posX, posY + effectY - 7);
            }
        }
    }

    /** Draw a tile frame from the sprite sheet at the given position */
    private static void drawSprite(TileSheet s, Graphics g, int f, int x, int y) {
        s.drawTile(g, f, x, y);
    }
}
