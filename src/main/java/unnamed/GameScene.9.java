package unnamed;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Race screen. mode picks the event type, and in mode 7 setState also steps phase through 1 to 38.
 */
final class GameScene extends BaseScreen {
    private static final int[] lookVector;
    private static final int[] interpA;
    private static final int[] interpB;
    private static final int[] angleTable = new int[2];
    public static final Transform identityTransform;
    private static int viewWidth;
    private static int frameCounter;
    private int phase;
    private boolean enabled;
    private Actor currentTarget;
    private Actor focus;
    private Actor carried;
    private int cursorX;
    private int brakeTime;
    private int boostLevel;
    private boolean finished;
    private Transform cameraTransform;
    private Transform cameraTransform2;
    private Group rootGroup;
    private Group[] groups;
    private Transform carTransform;
    private int clearColor;
    private byte flagByte;
    private static final short[][] ICON_PAIRS;
    private int bonus;
    private int mode;
    private int accumulator;
    private int lapCount;
    private int endPos;
    private MeshGroup inputHandler;
    private boolean dirty;
    private int[] checkpointTimes;
    private int baseZ;
    private int angle;
    private Group[] wheelGroups = new Group[2];
    private Node[] altPanelNodes = new Node[2];
    private AnimTrack[] itemSlots = new AnimTrack[2];
    private Node cameraNode;
    private int[] offsets = {0, 0, 0};
    private Actor player;
    private Actor[] actors;
    private Actor activePhysics;
    private Actor fallbackPhysics;
    private int counter;
    private int energy;
    private int blend;
    private int gearIndex;
    private int heatLevel;
    private int colorIndex;
    private int backColor = 4587520;
    private boolean autoFlag;
    private Board ballTracker;
    private int[] lapTimes;
    private int[] baseAngles;
    private static int[][] colorTable;
    private int fuelRaw;
    private short actionCounter;
    private int lateralOffset = 0;
    private int hitCount;
    private int airTime;
    private Node bonusSubGroup;
    private Actor activeTarget;
    private int countdownTimer = -1;
    private int bonusTimer2;
    private int fallTimer;
    private int indexSecond;
    private boolean active3 = false;
    private int damageState;
    private boolean endFlag;
    private int boostTimer;
    private boolean finished3;
    private int raceTimer;
    private TextBuffer cachedText;
    
	public final Actor getActor() {
        return this.player;
    }
    
	public final Board getMenu() {
        return this.ballTracker;
    }
    
	public final void onLand(final Actor actor) {
        // actionCounter is a short and wraps to negative past 32767.
        ++this.actionCounter;
        this.applyAction(5, 0);
        this.setActorState(actor, 1);
    }
    
	public final void onAction(final Actor actor) {
        this.applyAction(7, 0);
        // Mode 5 leaves the actor state unchanged.
        if (this.mode == 6) {
            this.setActorState(actor, 5);
        }
        else if (this.mode != 5) {
            this.setActorState(actor, 1);
        }
        // In mode 6 each action adds one to indexSecond, which the mode 6 tier is measured on, and
        // restarts both timers.
        if (this.mode == 6) {
            this.countdownTimer = 1500;
            this.bonusTimer2 = this.game.randomBetween(1000, 5000);
            ++this.indexSecond;
        }
        else if (this.mode == 7) {
            this.finish();
        }
        else {
            this.screens.show(42);
        }
    }
    
    private void advanceIdle() {
        if (this.screens.isReady()) {
            this.game.endSession();
            this.screens.set(0, 6);
        }
    }
    
    private void updateDirection() {
        if (this.hasTarget()) {
            this.screens.show(42);
        }
        else {
            this.screens.show(43);
        }
        if (this.mode != 7) {
            if (this.autoFlag) {
                this.game.recordStat(16384);
            }
            if (this.fallbackPhysics != null && !this.game.hasStat(64) && this.getSpeedTier() == 3) {
                final int ratio = FixedMath.div(Math.abs(this.fallbackPhysics.getVelocity()), this.fallbackPhysics.getTimeScale());
                // A ratio under 64 awards nothing. The stat is granted only while it is not yet
                // held, and only at tier 3.
                final int amount = ratio >> 6;
                if (amount > 0) {
                    this.game.addStat(64, amount);
                }
            }
            switch (this.getSpeedTier()) {
                case 1: {
                    this.showMessage(247, true, false);
                    break;
                }
                case 2: {
                    this.showMessage(246, true, false);
                    break;
                }
                case 3: {
                    this.showMessage(245, true, false);
                    break;
                }
                default: {
                    this.showMessage(237, true, false);
                    break;
                }
            }
        }
    }
    
    private final void handleHoldEvent() {
        switch (this.screens.currentState) {
            case 42:
            case 43:
            case 44: {
                if (this.mode != 7) {
                    if (this.game.hasNextLevel()) {
                        this.screens.show(47);
                    }
                    else {
                        this.screens.show(46);
                    }
                    return;
                }
                if (this.game.isAlternateMode()) {
                    this.advanceIdle();
                    return;
                }
                this.game.endSession();
                this.game.setReturning(true);
                this.game.changeScreen(24);
                return;
            }
            case 38: {
                if (this.mode != 7 && this.mode != 5 && this.mode != 4 && this.mode != 6) {
                    this.screens.show(39);
                    return;
                }
                if (this.mode == 6) {
                    // The limit is in seconds. A level whose limit is 0 gets 240000 ms, which is
                    // four minutes.
                    this.fallTimer = this.game.getTimeLimit(this.game.getLevel()) * 1000;
                    if (this.fallTimer == 0) {
                        this.fallTimer = 240000;
                    }
                }
                this.screens.show(41);
                return;
            }
            case 39: {
                this.screens.show(41);
                return;
            }
            case 36: {
                this.screens.hide(40);
                this.finished = false;
                return;
            }
            default: {
                return;
            }
        }
    }
    
    public final void checkFinish() {
        if (this.mode == 7 && this.phase == 11 && this.enabled) {
            this.finish();
        }
    }
    
    public final boolean isInAir() {
        // Covers phases 31 to 34 of mode 7, which include gliding (32) and diving (34).
        return this.mode == 7 && this.phase >= 31 && this.phase < 35;
    }
    
    public final int getHeight() {
        if (this.carried != null) {
            return this.carried.getHeight();
        }
        // Integer.MIN_VALUE is the marker for nothing carried, not a real height.
        return Integer.MIN_VALUE;
    }
    
    public final boolean isGliding() {
        return this.mode == 7 && this.phase == 32;
    }
    
    public final boolean isDiving() {
        return this.mode == 7 && this.phase == 34;
    }
    
    /**
     * Acts once until a phase entry clears finished3. Only phases 5 and 11 restart raceTimer, but
     * every phase sets the flag.
     */
    public final void finish() {
        if (this.finished3) {
            return;
        }
        switch (this.phase) {
            case 5:
            case 11: {
                this.raceTimer = 2000;
                break;
            }
        }
        this.finished3 = true;
    }
    
    private void reset() {
        this.endFlag = false;
        this.boostTimer = 0;
        this.beginSpeedChange(4587520, 500);
        if (this.mode == 7 && this.phase == 9) {
            this.finish();
        }
    }
    
    /**
     * Runs the entry step for a mode 7 phase and only then stores it, so anything called here
     * still sees the previous phase. Up to 23, odd phases trigger 48; from 24 on, even phases do.
     * Most triggering phases raise boostLevel: 1 and 24 reset it to 1, while 23 and 38 leave it as
     * is. The other phases mostly restart raceTimer at 2000.
     */
    private final void setState(final int newPhase) {
        final ScreenStateMachine screens = this.screens;
        switch (newPhase) {
            case 1: {
                this.boostLevel = 1;
                screens.trigger(48);
                this.counter = 6553600;
                break;
            }
            case 2: {
                this.raceTimer = 2000;
                break;
            }
            case 3: {
                screens.trigger(48);
                ++this.boostLevel;
                break;
            }
            case 4: {
                this.raceTimer = 2000;
                break;
            }
            case 5: {
                screens.trigger(48);
                ++this.boostLevel;
                // Clearing finished3 lets finish() act again during this phase.
                this.finished3 = false;
                break;
            }
            case 6: {
                this.raceTimer = 2000;
                break;
            }
            case 7: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                final Actor player = this.player;
                final int position = player.getPosition();
                // 1245184 is 19 units of 65536 ahead of the player. The three actors start at 19,
                // 17 and 15 units.
                int row = player.getBoard().normalize(position + 1245184);
                final int offset = -52428;
                int remaining = 3;
                // Three actors, each placed two units further back
                while (--remaining >= 0) {
                    this.acquireActor(7, -1, row, offset);
                    row -= 131072;
                }
                this.sortByPosition();
                break;
            }
            case 8: {
                this.raceTimer = 2000;
                break;
            }
            case 9: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                break;
            }
            case 10: {
                this.raceTimer = 2000;
                break;
            }
            case 11: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                this.enabled = false;
                this.counter = 6553600;
                this.blend = 1000;
                break;
            }
            case 12: {
                this.raceTimer = 2000;
                break;
            }
            case 13: {
                screens.trigger(48);
                ++this.boostLevel;
                this.brakeTime = 786432;
                break;
            }
            case 14: {
                this.raceTimer = 2000;
                final Actor player = this.player;
                final int position = player.getPosition();
                this.currentTarget = this.spawnBarrier(player.getBoard().normalize(position + 1245184));
                break;
            }
            case 15: {
                screens.trigger(48);
                ++this.boostLevel;
                break;
            }
            case 16: {
                this.raceTimer = 4000;
                break;
            }
            case 17: {
                screens.trigger(48);
                ++this.boostLevel;
                this.raceTimer = 5000;
                break;
            }
            case 18: {
                this.raceTimer = 2000;
                break;
            }
            case 19: {
                screens.trigger(48);
                ++this.boostLevel;
                this.raceTimer = 5000;
                break;
            }
            case 20: {
                this.raceTimer = 2000;
                break;
            }
            case 21: {
                screens.trigger(48);
                ++this.boostLevel;
                final Actor player2 = this.player;
                final int position = player2.getPosition();
                final Board board = player2.getBoard();
                final int row = board.normalize(position + 1245184);
                this.placeRow(row, 23, false);
                // cursorX sits 10 units (655360) beyond the placed row and goes through normalize
                // like the row.
                this.cursorX = board.normalize(row + 655360);
                break;
            }
            case 22: {
                this.raceTimer = 2000;
                break;
            }
            case 23: {
                screens.trigger(48);
                break;
            }
            case 24: {
                screens.trigger(48);
                this.boostLevel = 1;
                this.raceTimer = 5000;
                this.counter = 0;
                final Actor player3 = this.player;
                final int position = player3.getPosition();
                // The random car goes 40 units (2621440) ahead. Dropping carried makes getHeight
                // report Integer.MIN_VALUE.
                this.focus = this.spawnRandomCar(player3.getBoard().normalize(position + 2621440));
                this.carried = null;
                break;
            }
            case 25: {
                this.raceTimer = 2000;
                break;
            }
            case 26: {
                screens.trigger(48);
                ++this.boostLevel;
                break;
            }
            case 27: {
                this.raceTimer = 2000;
                break;
            }
            case 28: {
                screens.trigger(48);
                ++this.boostLevel;
                break;
            }
            case 29: {
                this.raceTimer = 2000;
                break;
            }
            case 30: {
                screens.trigger(48);
                ++this.boostLevel;
                break;
            }
            case 31: {
                this.raceTimer = 2000;
                break;
            }
            case 32: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                break;
            }
            case 33: {
                this.raceTimer = 2000;
                // With carried dropped, getHeight returns Integer.MIN_VALUE.
                this.carried = null;
                break;
            }
            case 34: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                break;
            }
            case 35: {
                this.raceTimer = 2000;
                this.carried = null;
                break;
            }
            case 36: {
                screens.trigger(48);
                ++this.boostLevel;
                this.finished3 = false;
                break;
            }
            case 37: {
                this.raceTimer = 2000;
                break;
            }
            case 38: {
                screens.trigger(48);
                this.raceTimer = 5000;
                break;
            }
        }
        this.phase = newPhase;
    }
    
    /**
     * In mode 7 each triggering phase shares its animation with the phase after it, while 23 and
     * 38 stand alone. Phase 0, a phase above 38, or an unknown mode gives -1.
     */
    private final int getAnimationId() {
        if (this.mode == 7) {
            switch (this.phase) {
                case 1:
                case 2: {
                    return 79;
                }
                case 3:
                case 4: {
                    return 80;
                }
                case 5:
                case 6: {
                    return 81;
                }
                case 7:
                case 8: {
                    return 82;
                }
                case 9:
                case 10: {
                    return 83;
                }
                case 11:
                case 12: {
                    return 84;
                }
                case 13:
                case 14: {
                    return 85;
                }
                case 15:
                case 16: {
                    return 86;
                }
                case 17:
                case 18: {
                    return 87;
                }
                case 19:
                case 20: {
                    return 88;
                }
                case 21:
                case 22: {
                    return 89;
                }
                case 23: {
                    return 90;
                }
                case 24:
                case 25: {
                    return 91;
                }
                case 26:
                case 27: {
                    return 92;
                }
                case 28:
                case 29: {
                    return 93;
                }
                case 30:
                case 31: {
                    return 94;
                }
                case 32:
                case 33: {
                    return 95;
                }
                case 34:
                case 35: {
                    return 96;
                }
                case 36:
                case 37: {
                    return 97;
                }
                case 38: {
                    return 98;
                }
            }
        }
        else {
            switch (this.mode) {
                case 0: {
                    return 101;
                }
                case 1: {
                    return 102;
                }
                case 2: {
                    return 106;
                }
                case 3: {
                    return 107;
                }
                case 4: {
                    return 104;
                }
                case 5: {
                    return 103;
                }
                case 6: {
                    return 105;
                }
            }
        }
        return -1;
    }
    
    /**
     * One bit per tier reached: tiers 1, 2 and 3 give 1, 3 and 7, and no tier gives 0.
     */
    private byte getLevelBits() {
        int bits = 0;
        switch (this.getSpeedTier()) {
            case 1: {
                bits = 1;
                break;
            }
            case 2: {
                bits = 3;
                break;
            }
            case 3: {
                bits = 7;
                break;
            }
        }
        return (byte)bits;
    }
    
    /**
     * Option 5 overrides option 4, which overrides the tier result.
     */
    private boolean hasTarget() {
        if (this.game.hasOption(5)) {
            return false;
        }
        if (this.game.hasOption(4)) {
            return true;
        }
        if (this.getSpeedTier() != -1) {
            return true;
        }
        return false;
    }
    
    // Tier 1..3 reached in the current mode, or -1 if none
    private byte getSpeedTier() {
        final int mode = this.mode;
        final int place = this.player.getPlace();
        final byte level = this.game.getLevel();
        final boolean forward = this.game.isForwardLevel(level);
        int tier = -1;
        // On forward levels lateralOffset must be above -6553600, except in mode 6 where any
        // offset counts. On other levels it must be below 6553600. Outside these bounds no tier is
        // earned.
        if (forward && (this.lateralOffset > -6553600 || mode == 6) || !forward && this.lateralOffset < 6553600) {
            switch (mode) {
                case 0:
                case 1:
                case 2: {
                    // Place 0 earns tier 3; place 3 or later earns none.
                    tier = place == 0 ? 3 : place == 1 ? 2 : place == 2 ? 1 : -1;
                    break;
                }
                case 3: {
                    final int sumPositiveHeights = this.sumPositiveHeights();
                    final int[] targets = this.game.getTargets(this.game.getLevel());
                    // Each target keeps its threshold in the upper 16 bits. targets[2] is the
                    // hardest, so it is checked first.
                    tier = sumPositiveHeights >= targets[2] >> 16 ? 3
                            : sumPositiveHeights >= targets[1] >> 16 ? 2
                            : sumPositiveHeights >= targets[0] >> 16 ? 1 : -1;
                    break;
                }
                case 4:
                case 5: {
                    // Times are compared in whole seconds
                    final int time = this.getDistance() / 1000 * 1000;
                    final int[] targets = this.game.getTargets(this.game.getLevel());
                    // Lower times are better. For example, 61999 ms rounds down to 61000 and still
                    // earns a tier whose target is 61 s.
                    tier = time <= (targets[2] >> 16) * 1000 ? 3
                            : time <= (targets[1] >> 16) * 1000 ? 2
                            : time <= (targets[0] >> 16) * 1000 ? 1 : -1;
                    break;
                }
                case 6: {
                    final int[] targets = this.game.getTargets(this.game.getLevel());
                    tier = this.indexSecond >= targets[2] >> 16 ? 3
                            : this.indexSecond >= targets[1] >> 16 ? 2
                            : this.indexSecond >= targets[0] >> 16 ? 1 : -1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return (byte)tier;
    }
    
	public final void onRelease() {
        this.applyAction(3, 0);
    }
    
    /**
     * Scores an action. energyGain raises counter, delta goes to addDistance, and messageId picks
     * the text. Actions outside 1..7 and a shielded action 4 change nothing.
     */
    public final void applyAction(final int action, final int variant) {
        boolean bonusApplied = false;
        int delta = 0;
        int messageId = 0;
        int energyGain = 0;
        scored: {
            switch (action) {
                case 1: {
                    if (this.game.isAlternateMode()) {
                        energyGain = 0;
                        delta -= 10;
                        messageId = 232;
                        break scored;
                    }
                    energyGain = 655360;
                    delta += 10;
                    messageId = 232;
                    break scored;
                }
                case 2: {
                    final int hitScore = this.game.getHitScore(variant);
                    if (this.game.isAlternateMode()) {
                        energyGain = 0;
                        delta = 0 - hitScore;
                        messageId = 251;
                    }
                    else {
                        energyGain = 327680;
                        delta = hitScore;
                        messageId = 252;
                    }
                    // Counted in both modes. In alternate mode the hit score is subtracted, and a
                    // hit score of 0 leaves only the energy step.
                    ++this.hitCount;
                    this.game.addStat(8388608, 1);
                    break scored;
                }
                case 3: {
                    if (!this.game.isAlternateMode()) {
                        energyGain = 1310720;
                        delta += 50;
                        messageId = 236;
                        break scored;
                    }
                    energyGain = 0;
                    delta -= 50;
                    messageId = 254;
                    break scored;
                }
                case 4: {
                    if (this.player.isShielded()) {
                        break scored;
                    }
                    if (this.game.isAlternateMode()) {
                        delta -= 20;
                        energyGain = 0;
                        messageId = 254;
                    }
                    this.game.addStat(4, 1);
                    break;
                }
                case 5: {
                    if (!this.game.isAlternateMode()) {
                        energyGain = 3276800;
                        delta += 500;
                        messageId = 238;
                        break scored;
                    }
                    energyGain = 0;
                    delta -= 500;
                    messageId = 254;
                    break scored;
                }
                case 6: {
                    break;
                }
                case 7: {
                    if (this.game.isAlternateMode()) {
                        delta = 0;
                        energyGain = 0 + 6553600;
                        messageId = 229;
                    }
                    this.game.addStat(1024, 1);
                    break scored;
                }
                default: {
                    break scored;
                }
            }
            // Only an unshielded action 4 and action 6 get here
            if (!this.game.isAlternateMode()) {
                // A non-alternate action 4 or 6 arrives with delta 0. Variants 0, 1, 2 and 6 score
                // 20; any other variant scores nothing and returns early below.
                switch (variant) {
                    case 0:
                    case 1:
                    case 2:
                    case 6: {
                        delta += 20;
                        break;
                    }
                    case 7: {
                        delta = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                messageId = 250;
                bonusApplied = true;
            }
        }
        if (energyGain != 0) {
            // A dropped gain still shows its message, because the outer test used the gain before
            // this check.
            if (!this.canUseSpecialAction()) {
                energyGain = 0;
            }
            int counter = this.counter;
            counter += energyGain;
            // brakeTime drops by the gain even when counter is already at the cap.
            this.brakeTime -= energyGain;
            // The cap 6553600 is the same value phases 1 and 11 set. blend restarts at 1000 only
            // when counter actually changes, so a gain at the cap restarts nothing.
            if (counter > 6553600) {
                counter = 6553600;
            }
            if (counter != this.counter) {
                this.blend = 1000;
                this.counter = counter;
            }
            if (delta == 0) {
                // With a gain and no score, the message is shown directly. When there is also a
                // score, the text goes into cachedText instead.
                this.showMessage(messageId, true, false);
            }
        }
        if (delta == 0) {
            return;
        }
        // In damage state 2 the bonus score still counts, but cachedText keeps its old text.
        if (this.damageState == 2 && bonusApplied) {
            this.addDistance(delta);
            return;
        }
        this.addDistance(delta);
        if (messageId == 0) {
            return;
        }
        this.cachedText = new TextBuffer("\\0");
        this.cachedText = this.cachedText.append(TextTable.get(messageId));
    }
    
    private final int getDistance() {
        final int mode = this.mode;
        final Actor player = this.player;
        switch (mode) {
            case 2: {
                // In mode 2 the first lap counts only elapsed time, and a finished player counts
                // only the stored time.
                if (player.getLapIndex() == 0) {
                    return player.getElapsedTime();
                }
                if (player.isFinished()) {
                    return player.getStoredTime();
                }
                return player.getStoredTime() + player.getElapsedTime();
            }
            default: {
                return player.getStoredTime() + player.getElapsedTime();
            }
        }
    }
    
    private void applyRenderState(final Graphics3D graphics3D) {
        final Actor[] actors = this.actors;
        // Every active, visible actor with nodes ends up rendering-enabled by the step after the
        // labelled block, whichever branch ran. Inactive or hidden actors are switched off.
        for (int index = 0; index < actors.length; index++) {
            final Actor actor = actors[index];
            if (actor.isActive() && actor.isVisible()) {
                shown: {
                    if (!actor.hasFlag(4194304)) {
                        if (actor == this.player) {
                            break shown;
                        }
                        if (actor.hasFlag(1)) {
                            // Draw the linked actor, scaled and detailed by its speed
                            final Actor linked = this.actors[actor.getLinkedIndex()];
                            final Node[] linkedNodes;
                            if ((linkedNodes = linked.getNodes()) != null) {
                                final int speed;
                                if ((speed = linked.getSpeed()) > 0) {
                                    // Scale starts at 65536 and grows with speed. A speed of zero
                                    // or below leaves it at 65536.
                                    int scale = 65536 + FixedMath.mul(FixedMath.mul(speed, 4096), 327680);
                                    final int shortfall;
                                    // backColor starts at 4587520, so this shrink only applies
                                    // once backColor has dropped below that value.
                                    if ((shortfall = 4587520 - this.backColor) > 0) {
                                        scale = FixedMath.mul(65536 - FixedMath.mul(shortfall, 655), scale);
                                    }
                                    Engine.setScale(65536, scale, linkedNodes);
                                }
                                else {
                                    Engine.setScale(65536, 65536, linkedNodes);
                                }
                                int detail;
                                // Speeds 98304, 196608 and 393216 are the thresholds for detail 1,
                                // 2 and 3. The active target always gets detail 0, and a boosting
                                // actor is held at 2 even above the top threshold.
                                if (speed >= 98304 && this.activeTarget != linked) {
                                    if (speed < 196608) {
                                        detail = 1;
                                    }
                                    else if (speed >= 393216 && !linked.isBoosting()) {
                                        detail = 3;
                                    }
                                    else {
                                        detail = 2;
                                    }
                                }
                                else {
                                    detail = 0;
                                }
                                Engine.setDetail(detail, linkedNodes);
                                linkedNodes[0].setRenderingEnable(true);
                            }
                            break shown;
                        }
                    }
                    final Node[] nodes = actor.getNodes();
                    if (nodes != null) {
                        nodes[0].setRenderingEnable(true);
                    }
                }
                final Node[] nodes = actor.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(true);
                }
            }
            else {
                final Node[] nodes = actor.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(false);
                }
            }
        }
    }
    
    private void requestIdle() {
        // finished makes this trigger 48 once. handleHoldEvent clears the flag in state 36.
        if (this.mode == 7 || this.game.isModeCompleted(this.mode) || this.finished) {
            return;
        }
        this.finished = true;
        this.screens.trigger(48);
    }
    
    static {
        lookVector = new int[4];
        interpA = new int[4];
        interpB = new int[4];
        identityTransform = new Transform();
        ICON_PAIRS = new short[][] { { 76, 77 }, { 78, 79 }, { 74, 75 } };
        GameScene.colorTable = new int[4][4];
    }
}
