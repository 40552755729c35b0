package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {

	private static final int[] lookVector = new int[4];
	private static final int[] angleTable = new int[2];
	public static final Transform identityTransform = new Transform();
	private static int LAP_LIMIT = 92;
	private int phase;
	private boolean enabled;
	private Actor currentTarget;
	private Actor focus;
	private int boostLevel;
	private Group[] groups;
	private Image2D[] spriteImages;
	private int[] offsets;
	private byte status;

	private static final short[][] ICON_PAIRS = {
			{76, 77}, {78, 79}, {74, 75}
	};

	private int kind;
	private int mode;
	private int speed;
	private int bonus;
	private MeshGroup inputHandler;
	private Camera2 camera2;
	private boolean dirty;
	private int[] checkpointTimes;
	private int heatLevel;
	private int gripLevel;
	private int baseZ;
	private Node pivotNode;
	private Group group;
	private AnimTrack[] frontWheelAnims = new AnimTrack[2];
	private AnimTrack[] itemSlots = new AnimTrack[2];
	private AnimTrack cameraController;
	private Pose pose = new Pose();
	private int[] levelData = {0, 0, 0};
	private Actor player;
	private int airTime;
	private int distanceTotal = 4587520;
	private int lapProgress;
	private int[] lapTimes;
	private int lapCount;
	private int endPos;
	private TextBuffer label;
	private int boostTimer2;
	private Node chassisNode;
	private Node flameNode;
	private Icon effectB;
	private int extraLives;
	private int bombCount;
	private int fallTimer;
	private int indexSecond;
	private final TextBuffer logBuffer = new TextBuffer(32);
	private final TextBuffer debugBuffer = new TextBuffer(32);
	private int cellIndex;
	private int dragSpeedMode;
	private int bankIndex;
	private int bestValue;
	private TextBuffer cachedText;
	private boolean hidden;
	private static final TextBuffer debugLabel = new TextBuffer("XXX");
	private int blinkTimer2;
	private boolean blinking;


	/**
	 * Builds the text for the display field whose id is given. Ids without a case go to
	 * engine.formatField. Most cases fill a fresh buffer, but 106, 107 and 169 hand back shared
	 * instances, so callers must not keep or alter what they get.
	 */
	public final TextBuffer format(int track) {
		TextBuffer out = texts.newBuffer();
		int term;
		TextBuffer tmp;


		switch (track) {
			case 101:
				// The low 12 bits of the points value are fraction and are dropped before
				// printing.
				texts.appendInt(player.getPoints() >> 12);
				out.append(" ");

				if (Engine.isImperial()) {
					texts.append(texts.text(218));
				} else {
					texts.append(texts.text(219));
				}
				break;

			case 103: {
				int[] road = engine.getShadowColors(engine.getRoadIndex());

				switch (mode) {
					case 0:
						tmp = texts.newBuffer();
						out = texts.newBuffer();
						out.append(texts.text(187));
						out.append(" ");

						engine.appendNumber(getDistance(), 0, tmp);

						out.append(tmp);
						out.append(" ");
						out.append(buildLevelMenu());
						out.append(" ");
						out.append(texts.text(224));
						break;

					case 1:
					case 2:
						tmp = texts.newBuffer();
						out = texts.newBuffer();
						out.append(texts.text(187));
						out.append(" ");

						engine.appendNumber(getDistance(), 0, tmp);

						out.append(tmp);
						out.append(" ");
						out.append(buildLevelMenu());
						out.append(" ");
						out.append(buildSecondaryMenu());
						break;

					case 3:
						out = texts.newBuffer();
						out.append(texts.text(188));
						out.append(" ");
						// The shift by 16 keeps only the integer part of a 16.16 value.
						out.append(Engine.wholeValue(road[2]) >> 16);
						out.append(" ");
						out.append(texts.text(28));
						out.append(" ");

						tmp = texts.newBuffer();
						term = Engine.wholeValue(sumPositiveHeights());
						engine.appendMeasure(term, false, tmp);
						out.append(tmp);
						break;
					case 4:
					case 5:
						tmp = texts.newBuffer();

						out = texts.newBuffer();
						out.append(texts.text(187));
						out.append(" ");

						engine.appendNumber(getDistance(), 0, tmp);
						out.append(tmp);
						break;
					case 6:
						tmp = texts.newBuffer();

						out = texts.newBuffer();
						out.append(texts.text(187));
						out.append(" ");

						engine.appendNumber(fallTimer, 0, tmp);
						out.append(tmp);
						out.append(" ");
						out.append(texts.text(181));
						out.append(" ");
						out.append(indexSecond);
						out.append(" ");
						break;
					case 7: {
						if (boostLevel > 0) {
							// Every alloc is paired with the release after the template is filled,
							// including when formatTemplate is the only use.
							int[] args = Audio.getInstance().alloc(2);
							args[0] = boostLevel;
							// The second template argument is 7 once phase passes 23 and 11 before
							// that.
							int i = (phase > 23) ? 7 : 11;
							args[1] = i;
							texts.formatTemplate(out, texts.text(226),
									args);
							Audio.getInstance().release();
						} else {
							out.append("");
						}
						break;
					}
				}
				break;
			}

			case 168:
				switch (mode) {
					case 0: {
						int percent = 0;

						if (player != null) {

							if (player.isDone()) {
								percent = 65536;
							} else {
								percent = FixedMath.divide(
										player.getSpeed(),
										player.getConfig().getMax()
								);
							}
						}

						// The ratio is 16.16 fixed point, and 6553600 is 100.0, so the result is a
						// percentage. Half speed gives 32768 and prints 50%. A finished player
						// gives 65536 and prints 100%. With no player it prints 0%.
						percent = FixedMath.multiply(percent, 6553600);
						out.append(percent >> 16);
						out.append("%");
						break;
					}
					default:
						out = out.append("");
						break;
				}

				break;

			case 153:
				if (getSpeedTier() != -1) {
					out = engine.appendTier(
							getSpeedTier(), out);
				}
				break;

			case 104:
				texts.appendInt(0);
				break;

			case 106:
				switch (dragSpeedMode) {
					case 3:
					case 4:
						// Only drag modes 3 and 4 return the cached text. Other modes fall through
						// and return the empty fresh buffer.
						return cachedText;
				}
				break;

			case 105:
				out = texts.text(205).appendInt(cellIndex);
				break;

			case 107:
				return debugBuffer;

			case 169:
				return logBuffer;

			case 157:
				// && binds tighter than ||, so the count shows when outside mode 7 with the engine
				// active, or in mode 7 after phase 23.
				if (mode != 7 && engine.isActive() || mode == 7 && phase > 23) {
					if (bombCount <= 0) {
						out.append("");
					} else {
						out.append("x");
						out.append(bombCount);
					}
				} else {
					out.append("");
				}

				break;

			case 158:
				if (mode != 7 && engine.isActive() || mode == 7 && phase > 23) {
					if (extraLives <= 0) {
						out.append("");
					} else {
						out.append("x");
						out.append(extraLives);
					}
				} else {
					out.append("");
				}

				break;

			case 140:
				out = out.append(texts.text(187));
				break;

			case 147:
				engine.appendNumber(getDistance(), 0, out);
				break;

			case 141:
				out = out.append(texts.text(186));
				break;

			case 148: {
				int tier = getSpeedTier();

				if (tier == 3) {
					out = texts.text(119);
				} else if (tier == 2) {
					out = texts.text(118);
				} else if (tier == 1) {
					out = texts.text(117);
				} else {
					out = texts.text(6);
				}
				break;
			}

			case 142:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
						out.append(texts.text(195));
						break;
					case 3:
						out.append(texts.text(196));
						break;
				}
				break;

			case 149:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
						term = Engine.wholeValue(player.getFuel() >> 12);
						texts.appendInt(term);
						texts.append(" ");

						if (Engine.isImperial()) {
							out.append(texts.text(218));
						} else {
							out.append(texts.text(219));
						}
						break;
					case 3:
						tmp = texts.newBuffer();
						term = sumPositiveHeights();
						term = Engine.wholeValue(term);

						engine.appendMeasure(term, false, tmp);
						out.append(tmp);
						out.append(" ");

						if (Engine.isImperial()) {
							out.append(texts.text(218));
						} else {
							out.append(texts.text(219));
						}
						break;
				}
				break;

			case 143:
				switch (mode) {
					case 1:
					case 2:
						out.append(texts.text(175));
						break;
					default:
						out.append("");
						break;
				}
				break;

			case 150:
				switch (mode) {
					case 1:
					case 2:
						engine.appendNumber(lapProgress, 0, out);
						break;
					default:
						out.append("");
						break;
				}
				break;

			case 144:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						out.append(texts.text(193));
						break;
					case 5:
					case 6:
						out.append(texts.text(194));
						break;
				}
				break;

			case 151:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						engine.appendBest(bestValue, out);
						break;
				}
				break;

			case 145:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						out.append(texts.text(192));
						break;
				}
				break;

			case 152:
				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						engine.appendBest(bankIndex, out);
						break;
				}
				break;

			case 146:
				if (hidden) {
					out = out.append("");
					break;
				}

				switch (mode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
						// Either limit check returns the warning text at once. Modes 4 and 6 test
						// only the speed limit.
						if (Engine.speedAt(engine.getRoadIndex()) > engine.speedLimit) {
							return out.append(texts.text(191));
						}
						if (Engine.laneAt(engine.getRoadIndex()) < engine.minSpeed) {
							return out.append(texts.text(191));
						}
						break;
					case 4:
					case 6:
						if (Engine.speedAt(engine.getRoadIndex()) > engine.speedLimit) {
							return out.append(texts.text(191));
						}
						break;
				}
				out = out.append("");
				break;

			case 159:
				if (getSpeedTier() == -1) {
					out.append(texts.text(184));
				} else {
					out.append(texts.text(185));
				}
				break;

			case 66:
				out = texts.formatPageNumber(out);
				break;

			case 67:
				out = Engine.appendFont(fontName, out);
				break;

			case 86: {
				int state;
				switch (state = player.getState()) {
					case 0:
						texts.appendBufferAt(177);
						break;
					case 1:
						texts.appendBufferAt(178);
						break;
					case 2:
						texts.appendBufferAt(179);
						break;
					default:
						texts.appendInt(state + 1);
						break;
				}
				break;
			}

			case 88:
				out = texts.text(187);
				break;

			case 89:
				if (engine.isRunning()) {
					engine.appendBest(bankIndex, out);
				}
				break;

			case 92:
				texts.appendInt(0);
				break;

			case 93:
				engine.appendValue(lapProgress, out);
				break;

			case 96:
			case 110:
				if (phase != 0) {
					texts.appendBufferAt(getAnimationId());
				}

				break;

			case 97:
			case 109:
				if (phase != 0) {
					texts.appendBufferAt(77);
				}

				break;

			case 100:
				Engine.appendBits(getLevelBits(), out);
				break;

			case 108:
				if (mode == 7) {
					out = texts.text(212);
				} else {
					out = texts.text(46);
				}
				break;

			case 112:
				switch (board.keyCode) {
					case 48:
						texts.appendBufferAt(getAnimationId());
						break;
					case 54:
						return texts.text(45);
					case 55:
						return texts.text(190);
					case 56:
						return texts.text(50);
				}
				break;

			case 113:
				switch (board.keyCode) {
					case 48:
						texts.appendBufferAt(77);
						break;
					case 55:
					case 54:
						out = texts.text(203);
						break;
					case 56:
						out = texts.text(46);
						break;
					default:
						out = debugLabel;
				}

				break;

			default:
				out = engine.formatField(track, out);
		}
		return out;
	}

	private void applyFlags() {

		if (engine.isRunning()) {
			// The masks are single bits, 1<<20, 1<<7 and 1<<18, so each setFlag touches one bit.
			engine.setFlag(1048576, engine.getCameraFlags());
		}

		if (!engine.isOver()) {
			engine.setFlag(128,
					player.getFlagsA());
			engine.setFlag(262144,
					player.getFlagsB());
		}
	}

	private void startBlink(boolean val) {
		// 600 ticks give six 100-tick spans for field 22 in checkAction to alternate over. At 600
		// the span index is even, so the entry starts visible.
		blinkTimer2 = 600;
		blinking = val;
	}

	/**
	 * Returns -1 to switch the field off and 0 to leave it on. Ids without a case always give 0.
	 */
	public final int checkAction(int pos) {
		boolean suppressed;

		// The key code is read once here. Field 22 reads it again before its key lookup.
		int keyCode = board.keyCode;
		switch (pos) {
			default:

				return 0;
			case 25:
				if (mode == 7) {
					return -1;
				}

				return 0;

			case 3:
				return -1;

			case 22:
				if (blinkTimer2 > 0) {
					// While blinking, the entry is off during every other 100-tick span
					suppressed = blinkTimer2 / 100 % 2 != 0;
				} else {
					keyCode = board.keyCode;
					// Field 22 is off only when the key is found and the board is ready.
					suppressed = board.findKey(keyCode) != -1 && board.isReady();
				}

				if (suppressed) {
					return -1;
				} else {
					return 0;
				}


			case 21:
				// Field 21 stays on only for key codes 41, 39 and 49.
				if (keyCode != 41 && keyCode != 39 && keyCode != 49) {
					return -1;
				}

				return 0;

			case 18:
				if (!texts.canMove(-1)) {
					return -1;
				}

				return 0;
			case 19:

				if (!texts.canMove(1)) {
					return -1;
				}

				return 0;
			case 26:
				if (mode != 7 && engine.isRunning()) {
					return 0;
				}

				return -1;
		}
	}

	/**
	 * The last four arguments are left, top, right and bottom edges, not a size.
	 */
	public final void paint(Graphics out, int field, int elapsed, int playerScroll, int prevOrder, int launchTime) {
		int width;
		int height;

		Graphics d = out;
		int x = elapsed;
		int y = playerScroll;
		// Left 10 and right 50 give a width of 40. Field 6 passes the raw edges on unchanged.
		width = prevOrder - elapsed;
		height = launchTime - playerScroll;

		switch (field) {
			case 2: {
				if (dirty) {
					if (effectB.isLoaded()) {
						effectB.draw(d, x - 6, y - 6);
					} else {
						effectB.setFrame(13, 4);
					}
				} else {
					Draw.drawIcon(d, 12, 0, x - 6, y - 6);
				}

				// Map scale in fixed point, shrinking with the player's height down to a floor
				int h = player.getHeight();
				int f;

				// The scale is 1.5 (98304) at height 0. It falls by 0.7 across 7.5 units (491520)
				// to 0.8 (52428), which matches the floor, so the scale has no jump at the
				// threshold.
				if (h < 491520) f = 98304 + FixedMath.multiply(FixedMath.multiply(h, 8738), -45876);
				else f = 52428;

				int px = player.getPosition().getX();
				int py = player.getPosition().getY();
				int clipX = d.getClipX();
				int clipY = d.getClipY();
				int clipWidth = d.getClipWidth();
				int clipHeight = d.getClipHeight();
				camera2.reset();
				// Moves the origin to the rectangle's centre in 16.16. With x 10 and width 40 this
				// is (10 + 20) << 16.
				camera2.offset((x << 16) + ((width >> 1) << 16), (y << 16) + ((height >> 1) << 16));
				camera2.setAngle(baseZ);
				camera2.offset(FixedMath.multiply(px, f), FixedMath.multiply(py, f));
				camera2.scale(-f, -f);
				inputHandler.attach(camera2);
				// The clip keeps the map render inside its rectangle. The saved clip is restored
				// right after so later drawing is not cut.
				d.setClip(x, y, width, height);
				inputHandler.render(d, null);
				d.setClip(clipX, clipY, clipWidth, clipHeight);

				d.setColor(0x00FFFF00);
				// The 3x3 marker starts one pixel up and left so that its middle pixel sits on the
				// centre, where the player is drawn.
				d.fillRect(x + (width >> 1) - 1, y + (height >> 1) - 1, 3, 3);
				return;
			}

			case 6:
				texts.drawText(elapsed, playerScroll, prevOrder, launchTime, 25);
				break;
		}
	}


}
