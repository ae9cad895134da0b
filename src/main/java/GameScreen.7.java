import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	// Static game data
	static final int[] levelScores = { 0, 8000, 20000, 40000, 60000, 80000,
			100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000,
			260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000,
			600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000,
			1000000 };

	static final int canvasWidth, canvasHeight;
	static Graphics graphics;

	// Timing
	static long frameStartTime;
	static int frameCount;

	static boolean forceRedraw;
	static int gameState;
	
	static int[] rankLimits;
	static boolean gameOver;
	static int dirtyFlags; // bit flags for stats refresh
	static int lastPlace; // previous rank displayed

	static boolean cameraOffsetFrozen; // when clear, bossTimer is added to lateralPos

	// Camera / rendering state
	static int cameraDepthOffset;
	static int heading; // current segment heading
	static int playerTileY; // smoothed track elevation
	static int currentTime; // current track segment index
	static int laneOffset; // position within the segment relative to the camera
	static int lateralPos;
	static int bossTimer;
	static int cameraHeight; // smoothed eye height

	static int camX;
	static int camZ;
	static int horizonY;

	// Scroll offsets for background textures
	static int leftScreenX;
	static int baseX;
	static int leftProjX;
	static int groundOffset;
	static int baseY;
	static int groundY;

	static int mapWidth;
	static int mapHeight;

	static int cameraZ;

	// Fog
	static int colorGlow; // fog colour

	static int fogStart; // fog start depth
	static int baseX2;

	// Track data
	static int baseline; // number of segments
	static int[] curvature; // per-segment X curvature
	static int[] nodeY; // per-segment elevation
	static byte[] chunkSizes; // polygon shape part counts
	static short[][][] chunkShapes; // polygon shape data
	static int[] billboardOffsets; // sprite Y offsets
	static byte[] billboardIds; // sprite type IDs
	static short[] billboardX; // sprite X offsets
	static short[] polyY; // per-segment decoration (high nibble = type, bit 0x800 = mirrored, low 11 bits = index)
	static byte[] paletteBytes; // road flags (0xC0 = road, 0x10 = barrier)

	// Projection output arrays (10 entries per frame)
	static int[] counterTable1; // track segment index per slot
	static int[] anchorX; // world X per slot
	static int[] counterTable3; // depth per slot
	static int[] anchorY2; // world Y per slot
	static int[] segScale; // 4096 fixed-point scale per slot
	static int[] clipBottom; // clip bottom per slot
	static int[] clipLeft; // clip left per slot
	static int[] clipWidth; // clip width per slot

	static short[] itemFlags; // entry count of lowerObjects per slot
	static Vehicle[][] lowerObjects;
	static short[] hitListCounts; // hit-list entry count per slot
	static Vehicle[][] hitLists; // hit-list entity pointers per slot

	static int[] hitboxX; // road left edge screen X per slot
	static int[] hitboxY; // road screen Y per slot
	static int[] hitboxW; // road screen width per slot

	static int spriteScale;
	static int glowLevel;
	static int ammo2;
	static int score;
	static int[] extraColors; // side panel RGB
	static short[] extraX; // side panel widths
	static short[] extraY; // side panel heights
	static int colorG; // road colour primary A
	static int colorH; // road colour secondary A
	static int colorI; // road colour primary B
	static int colorJ; // road colour secondary B
	static int colorK; // barrier colour

	// Barrier rendering params
	static int barWidthScale;
	static int barHeightNum;
	static int barHeightDen;

	// Entities
	static Vehicle player; // player vehicle
	static Vehicle leftDoor;
	static Vehicle bossLevel;
	static Vehicle ambientCar;
	static Vehicle fifthWidget;
	static Vehicle backCar;
	static Vehicle[] actors;

	// Race / rank state
	static int rankIndex; // current rank index
	static int distanceCounter;

	static long bestTime;

	static int segStep; // (anchorX[3]-anchorX[0])/10

	static boolean drafting;

	// Camera shake
	static int cameraShift;

	/**
	 * Order matters here. The drafting flag is read before any vehicle moves. Vehicles are moved
	 * before bounds and collisions are checked. The camera is derived from the player's final
	 * position for the frame. Modes 2 and 3 skip the chase, rival and boss vehicles entirely.
	 */
	private static void updateGame(int dt) throws Exception {
		// Set when the curve keeps its direction over the next 8 segments
		drafting = false;
		if (curvature[player.x] != 0) {
			boolean signMismatch = false;
			for (int i = 1; i <= 8; i++) {
				int here = curvature[player.x];
				int ahead = curvature[(player.x + i) % baseline];
				// A zero or opposite-signed curvature on any of the next 8 segments clears
				// drafting. The index wraps by baseline, so the look-ahead crosses the lap start.
				if (here * ahead <= 0) {
					signMismatch = true;
					break;
				}
			}
			if (!signMismatch) {
				drafting = true;
			}
		}

		// Advance player physics
		player.updatePlayer(dt);

		player.move(dt);

		// Advance other vehicles (skipped in modes 2 and 3)
		if (gameState != 2 && gameState != 3) {
			leftDoor.updateChase(dt);
			leftDoor.move(dt);
		}
		if (gameState != 2 && gameState != 3) {
			fifthWidget.updateRival(dt);
			fifthWidget.move(dt);
		}
		if (gameState != 2 && gameState != 3) {
			bossLevel.updateBoss(dt);
			bossLevel.move(dt);
		}
		ambientCar.updateAmbient(dt);
		for (int j = 0; j < actors.length; j++) {
			actors[j].updateActor(dt);
		}

		// Collision checks between player and other vehicles
		player.updateBounds();

		// Collisions run only while the player is not crashed. The rival and the boss refresh
		// their bounds just before colliding.
		if (!player.crashed) {
			for (int j = 0; j < actors.length; j++) {
				if (actors[j].active) {
					actors[j].collide();
				}
			}
			if (gameState != 2 && gameState != 3 && fifthWidget.active) {
				fifthWidget.updateBounds();
				fifthWidget.collide();
			}
			if (gameState != 2 && gameState != 3 && leftDoor.active) {
				leftDoor.collide();
			}
		}

		if (gameState != 2 && gameState != 3) {
			backCar.updateGuest(dt);
		}
		if (gameState != 2 && gameState != 3 && !player.crashed && bossLevel.active) {
			bossLevel.updateBounds();
			bossLevel.collide();
		}

		// --- Rank calculation per mode ---
		if (!gameOver) {
			if (gameState == 5) {
				// Compare the player's progress to the rival
				if (!fifthWidget.active) {
					// With the rival inactive, rank is 0 only if it has nothing remaining.
					// Otherwise the player is rank 1 whenever the rival's distance to the player
					// is above -100.
					rankIndex = (fifthWidget.remaining() <= 0) ? 0 : 1;
				} else if (fifthWidget.distanceTo(player) > -100) {
					rankIndex = 1;
				} else {
					rankIndex = 0;
				}
			} else if (gameState == 2) {

				// Count down the rank as the distance counter passes the limits
				if (rankIndex > 0) {
					// One step per frame at most. rankIndex 3 checks rankLimits[0], 2 checks [1]
					// and 1 checks [2].
					if (distanceCounter >= rankLimits[3 - rankIndex]) {
						rankIndex--;
						if (lastPlace != rankIndex) {
							forceRedraw = true;
						}
						if (rankIndex < 0) {
							rankIndex = 0;
						}
					}
				}
			} else if (gameState == 3) {
				// Compare the elapsed value against rank thresholds
				long check = distanceCounter + bestTime * 1000L;
				if (check >= rankLimits[2]) {
					rankIndex = 3;
				} else {
					for (int k = 0; k < 3; k++) {
						if (check <= rankLimits[0 + k]) {
							rankIndex = k;
							break;
						}
					}
				}
				if (lastPlace != rankIndex) {
					forceRedraw = true;
				}
			} else {
				// Default: rank by player position relative to opponent
				rankIndex = fifthWidget.place;
				if (fifthWidget.active && fifthWidget.distanceTo(player) > -100) {
					rankIndex++;
				}
			}

		}

		// Update stats display text when rank changes
		if (lastPlace != rankIndex) {
			// The stats bit is set only outside modes 1, 2 and 3, but lastPlace is always updated.
			// So the change is seen only once.
			if (gameState != 1 && gameState != 3 && gameState != 2 ) {
				dirtyFlags |= 16;
			}lastPlace = rankIndex;
		}



		// Camera height: smooth toward the player's view height using the time step
		horizonY = 72 + (cameraZ >> 1);
		bossTimer = 0;
		// Each frame closes a fraction min(max(5*dt,0),4096)/4096 of the gap. For example, dt=100
		// closes 500/4096 (about 12%). The clamp stops negative steps and overshoot on long
		// frames.
		cameraHeight += ((Math.min(Math.max(5 * dt, 0), 4096) * (player.viewHeight - cameraHeight)) >> 12);

		// Derive camera look-direction from player's current curvature
		currentTime = player.x;
		// The camera trails the player by 640+cameraDepthOffset units in 1024-unit segments.
		// Example: segmentPos 300 with offset 0 gives -340, which becomes 684 in the previous
		// segment. Only one segment is borrowed, so the gap must not exceed 1024+segmentPos.
		laneOffset = player.segmentPos - (640 + cameraDepthOffset);
		if (laneOffset < 0) {
			laneOffset += 1024;
			currentTime--;
			if (currentTime < 0)
				currentTime += baseline;
			heading = -(curvature[player.x] * player.segmentPos) >> 10;
			lateralPos = player.z;
			// Angles use 2048 steps per turn and are masked into 0..2047. Reading 512-heading is a
			// quarter turn ahead of heading.
			lateralPos -= (((Strings.sineTable[(512 - heading) & 2047] << 10) >> 12));
			lateralPos -= ((Strings.sineTable[(512 - (heading + curvature[player.x])) & 2047] * player.segmentPos) >> 12);
		} else {
			heading = ((curvature[player.x] * (1024 - player.segmentPos)) >> 10);
			lateralPos = player.z - ((Strings.sineTable[(512 - heading) & 2047] * player.segmentPos) >> 12);
		}
		if (!cameraOffsetFrozen)
			lateralPos += bossTimer;

		// Elevation follows the camera segment at 3*dt/4096 per frame, slower than eye height.
		playerTileY += ((Math.min(Math.max(3 * dt, 0), 4096) * (nodeY[currentTime] - playerTileY)) >> 12);

		// Background scroll offsets (wrapped into 128 pixels)
		int scrollStep = (curvature[player.x] * player.segmentPos) >> 10;
		int scrollX = (camX + scrollStep);
		// The &2047 wrap keeps the value in 0..2047 even when scrollX is negative. Then *128>>11
		// maps it to 0..127, so 1024 becomes 64.
		leftScreenX = (128 * (((scrollX << 7) / mapWidth) & 2047)) >> 11;
		groundOffset = (128 * (((scrollX << 7) / mapHeight) & 2047)) >> 11;

		// Hill-offset scroll (from track data, scaled via sine table)
		int treeStep = (nodeY[player.x] * player.segmentPos) >> 10;
		int treeX = (camZ + treeStep);
		int treeOff1 = (((Strings.sineTable[(512 - playerTileY) & 2047] << 13) / mapWidth) >> 12) + cameraZ;
		int treeOff2 = (((Strings.sineTable[(512 - playerTileY) & 2047] << 13) / mapHeight) >> 12) + cameraZ;
		leftProjX = baseX + (treeX << 2) / mapWidth + treeOff1;
		groundY = baseY + (treeX << 2) / mapHeight + treeOff2;

		updateShake(dt);
		updateTimers(dt);

		// Mode 5 progress tracking
		if (gameState == 5) {
			// Fires only on the frame the player's state changes to 2.
			if (player.state == 2 && player.state != player.lastState) {
				initTransition();
			}
			if (!fifthWidget.active && fifthWidget.remaining() > 0) {
				// Fires on every frame the player spends on a segment whose index is a multiple of
				// 50, not just once.
				if (player.x % 50 == 0) {
					triggerEvent(15);
				}
			}
		}
	}

	/**
	 * Slots are drawn from 9 down to 0 so nearer slots paint over farther ones. The clip is reset
	 * and narrowed for each slot, starting below y=20.
	 */
	private static void renderRoad() throws Exception {
		int lx0 = 0, rx0 = 0, cy0 = 0;
		boolean hasRight = false;

		segStep = (anchorX[3] - anchorX[0]) / 10;
		for (int i = 9; i >= 0; i--) {

			clipToStatusBar();
			graphics.clipRect(clipLeft[i], 20, clipWidth[i], clipBottom[i] - 20);

			int segIndex = counterTable1[i];
			int curvX = anchorX[i];
			int projZ = counterTable3[i];
			int curvY = anchorY2[i];
			int roadW = segScale[i];

			// Fog amount: 0 = no fog, up to 256
			int fogAlpha = (projZ > fogStart) ? ((projZ - fogStart) << 8) / (10240 - fogStart) : 0;

			// Checkered banner over segment 0
			if (segIndex == 0 && projZ > 500) {
				int farY = curvY + 800;
				int nearY = curvY + 500;
				int lx = hitboxX[i];
				int width = hitboxW[i];
				int rx = lx + width;
				int farYp = horizonY - ((farY * roadW) >> 12);
				int nearYp = horizonY - ((nearY * roadW) >> 12);
				for (int row = 0; row < 2; row++) {
					boolean flip = (row & 1) != 0;
					for (int col = 0; col < 8; col++) {
						int c = flip ? 0xFFFFFF : 0x000000;
						graphics.setColor(c);
						fillClipped(lx + (((rx - lx) * col) >> 3), farYp + (((nearYp - farYp) * row) >> 1),
								((rx - lx) >> 3) + 1, ((nearYp - farYp) >> 1) + 1);
						flip = !flip;
					}
				}
				graphics.setColor(0);
				graphics.drawLine(lx, farYp, lx, hitboxY[i]);
				graphics.drawLine(rx, farYp, rx, hitboxY[i]);
			}

			// Ambient car at slot 2
			if (ambientCar.active && i == 2) {
				ambientCar.drawOverlay();
			}

			byte tColor = paletteBytes[segIndex];
			// Road surface
			if (tColor != 0 && (tColor & 0xC0) == 0xC0) {
				int lx, rx, cy;
				// The nearest slot always spans the full 128-pixel width, offset by the shake,
				// with its top at y=20.
				if (i == 0) {
					lx = 0 - cameraShift;
					rx = 128 - cameraShift;
					cy = 20;
				} else {
					lx = hitboxX[i];
					rx = lx + hitboxW[i];
					cy = horizonY - (((curvY + barHeightDen) * roadW) >> 12);
				}

				if (hasRight) {
					int dark, light;
					// Segment parity alternates the two colour pairs, which gives the road its
					// stripes.
					if ((segIndex & 1) == 0) {
						light = colorG;
						dark = colorH;
					} else {
						light = colorI;
						dark = colorJ;
					}
					if (fogAlpha > 0) {
						light = blendColor(colorGlow, light, fogAlpha);
						dark = blendColor(colorGlow, dark, fogAlpha);
					}
					int hbTop = hitboxY[i + 1];
					graphics.setColor(dark);
					fillClipped(lx, cy, rx - lx, cy0 - cy);
					graphics.setColor(light);
					int hbBot = hitboxY[i];
					drawTriangle(lx, cy, lx, hbBot, lx0, cy0);
					drawTriangle(lx0, cy0, lx, hbBot, lx0, hbTop);
					drawTriangle(rx, cy, rx, hbBot, rx0, cy0);
					drawTriangle(rx0, cy0, rx, hbBot, rx0, hbTop);
				}
				lx0 = lx;
				rx0 = rx;
				cy0 = cy;
				hasRight = true;

				// Barriers
				if ((tColor & 0x10) != 0) {
					int xOff = ((rx - lx) * barWidthScale) >> 10;
					int barY = hitboxY[i];
					int barTop = cy - (barY - cy) * barHeightNum / barHeightDen;
					int barColor = colorK;

					if (fogAlpha > 0) {
						barColor = blendColor(colorGlow, barColor, fogAlpha);
					}
					graphics.setColor(barColor);
					fillClipped(lx - xOff, barTop, xOff, barY - barTop);
					fillClipped(rx, barTop, xOff, barY - barTop);
					fillClipped(lx, barTop, rx - lx, cy - barTop);
					// Clearing hasRight stops the next nearer slot from joining its road strip
					// across a barrier.
					hasRight = false;
				} // end barriers
			} // end road surface

			// Segment decorations
			short poly;
			// Decorations are skipped when they are too close to the camera (depth 500 or less).
			if ((poly = polyY[segIndex]) != 0 && projZ > 500) {
				// Polygon shapes
				if ((poly & 0xF000) == 0x3000 && i != 0 && i < 15) {
					boolean hasRs = (poly & 0x800) != 0;
					int shape = poly & 0x7FF;
					int fogColor = 0;
					// Part type 0 sets the colour from t[1..3] as R, G, B, so it must come before
					// the parts it colours; without one the colour stays black. Type 1 is a
					// rectangle, 2 a triangle and 3 a line. In types 2 and 3, bits 14 and up of a
					// y value add a slot offset and the low 13 bits hold y. Example: 0x4000+100
					// means slot i+1, y 100.
					for (int j = 0; j < chunkSizes[shape]; j++) {
						short[] t = chunkShapes[shape][j];
						if (t[0] == 0) {
							fogColor = t[3] + (t[2] << 8) + (t[1] << 16);
							if (fogAlpha != 0) {
								fogColor = blendColor(colorGlow, fogColor, fogAlpha);
							}
						} else if (t[0] == 1) {
							int tx0, tx1;
							// Mirrored shapes negate x about the segment anchor.
							if (hasRs) {
								tx1 = -t[1] + curvX;
								tx0 = tx1 - t[3];
							} else {
								tx0 = t[1] + curvX;
								tx1 = tx0 + t[3];
							}
							int ty0 = t[2] + curvY;
							int ty1 = ty0 + t[4];

							// Screen x is 64 + x*scale/4096. Example: x 100 at scale 2048 gives
							// 114.
							int sx0 = 64 + ((tx0 * roadW) >> 12);
							int sx1 = 64 + ((tx1 * roadW) >> 12);
							int sy0 = horizonY - ((ty1 * roadW) >> 12);
							int sy1 = horizonY - ((ty0 * roadW) >> 12);
							graphics.setColor(fogColor);
							fillClipped(sx0, sy0, sx1 - sx0, sy1 - sy0);
						} else if (t[0] == 2) {
							int c0 = i + (t[2] >> 14);
							int c1 = i + (t[4] >> 14);
							int c2 = i + (t[6] >> 14);
							if (c0 >= 10 || c1 >= 10 || c2 >= 10) {
								// out of range
							} else {
								int dO0, dO1, dO2, dS0, dS1, dS2;
								int ty0, ty1, ty2, tx0, tx1, tx2;
								dS0 = segScale[c0];
								dS1 = segScale[c1];
								dS2 = segScale[c2];
								if (dS0 != 0 && dS1 != 0 && dS2 != 0) {
									dO0 = anchorY2[c0];
									dO1 = anchorY2[c1];
									dO2 = anchorY2[c2];
									ty0 = (t[2] & 8191) + dO0;
									ty1 = (t[4] & 8191) + dO1;
									ty2 = (t[6] & 8191) + dO2;
									if (hasRs) {
										tx0 = anchorX[c0] - t[1];
										tx1 = anchorX[c1] - t[3];
										tx2 = anchorX[c2] - t[5];
									} else {
										tx0 = anchorX[c0] + t[1];
										tx1 = anchorX[c1] + t[3];
										tx2 = anchorX[c2] + t[5];
									}
									int sx0 = 64 + ((tx0 * dS0) >> 12);
									int sx1 = 64 + ((tx1 * dS1) >> 12);
									int sx2 = 64 + ((tx2 * dS2) >> 12);
									int sy0 = horizonY - ((ty0 * dS0) >> 12);
									int sy1 = horizonY - ((ty1 * dS1) >> 12);
									int sy2 = horizonY - ((ty2 * dS2) >> 12);
									graphics.setColor(fogColor);
									drawTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
								}
							}
						} else if (t[0] == 3) {
							int c0 = i + (t[2] >> 14);
							int c1 = i + (t[4] >> 14);
							if (c0 > 10 || c1 > 10) {
								// out of range
							} else {
								int dS0, dS1;
								int dO0, dO1;
								int ty0, ty1, tx0, tx1;

								dS0 = segScale[c0];
								dS1 = segScale[c1];

								if (dS0 != 0 && dS1 != 0) {
									dO0 = anchorY2[c0];
									dO1 = anchorY2[c1];
									ty0 = (t[2] & 8191) + dO0;
									ty1 = (t[4] & 8191) + dO1;
									if (hasRs) {
										tx0 = anchorX[c0] - t[1];
										tx1 = -t[3];
									} else {
										tx0 = anchorX[c0] + t[1];
										tx1 = t[3];
									}
									tx1 += anchorX[c1];
									int sx0 = 64 + ((tx0 * dS0) >> 12);
									int sx1 = 64 + ((tx1 * dS1) >> 12);
									int sy0 = horizonY - ((ty0 * dS0) >> 12);
									int sy1 = horizonY - ((ty1 * dS1) >> 12);
									graphics.setColor(fogColor);
									graphics.drawLine(sx0, sy0, sx1, sy1);
								}
							}
						}
					} // end part loop
				}

				// Side panels
				if ((poly & 0xF000) == 0x2000) {
					// continue also skips drawing this slot's vehicles. The side panel needs slot
					// i+1, which slot 9 lacks.
					if (i >= 9)
						continue;

					boolean mirrored = (poly & 0x800) != 0;
					int item = poly & 0x7FF;
					int itemL = baseX2 + spriteScale;
					int itemW = extraX[item];
					if (mirrored)
						itemL = -itemL - itemW;
					int itemR = itemL + itemW;
					int itemLx = 64 + (((curvX + itemL) * roadW) >> 12);
					int itemRx = 64 + (((curvX + itemR) * roadW) >> 12);
					int itemBy = horizonY - (((curvY + extraY[item]) * roadW) >> 12);
					int itemTy = horizonY - ((curvY * roadW) >> 12);
					int itemW2 = segScale[i + 1];
					int itemH2 = anchorY2[i + 1];
					int itemBy2 = horizonY - (((itemH2 + extraY[item]) * itemW2) >> 12);
					int itemTy2 = horizonY - ((itemH2 * itemW2) >> 12);
					int itemColor = blendColor(extraColors[item], 0, glowLevel);
					if (fogAlpha != 0)
						itemColor = blendColor(colorGlow, itemColor, fogAlpha);
					graphics.setColor(itemColor);
					fillClipped(itemLx, itemBy, itemRx - itemLx, itemTy - itemBy);

					itemR = 64 + (((anchorX[i + 1] + itemR) * itemW2) >> 12);
					itemL = 64 + (((anchorX[i + 1] + itemL) * itemW2) >> 12);

					// If the far edge projects to the right of the near edge, the right face
					// shows, blended toward white by score. Otherwise the left face shows, blended
					// toward black by ammo2.
					if (itemR > itemRx) {
						itemColor = blendColor(extraColors[item], 0xFFFFFF, score);
						if (fogAlpha != 0) {
							itemColor = blendColor(colorGlow, itemColor, fogAlpha);
						}
						graphics.setColor(itemColor);
						drawTriangle(itemRx, itemBy, itemR, itemBy2, itemRx, itemTy);
						drawTriangle(itemR, itemBy2, itemRx, itemTy, itemR, itemTy2);
					} else {
						itemColor = blendColor(extraColors[item], 0, ammo2);
						if (fogAlpha != 0) {
							itemColor = blendColor(colorGlow, itemColor, fogAlpha);
						}
						graphics.setColor(itemColor);
						drawTriangle(itemL, itemBy2, itemLx, itemBy, itemL, itemTy2);
						drawTriangle(itemLx, itemBy, itemL, itemTy2, itemLx, itemTy);
					}
				} // end side panels

				// Billboard sprite
				if ((poly & 0xF000) == 0x1000) {
					boolean hasCs = (poly & 0x800) != 0;
					int card = poly & 0x7FF;
					int cardW = billboardX[card];
					int imgIdx = billboardIds[card] & 0xFF;
					int cardX = curvX + cardW;
					int cardY = curvY + billboardOffsets[imgIdx];
					// Full size (4096) at the camera trail distance, shrinking with depth.
					// Example: offset 0 and projZ 1280 give 2048. projZ is above 500 here, so
					// there is no division by zero.
					int scale = Math.min(4096, ((640 + cameraDepthOffset) << 12) / projZ);
					int tx0 = 64 + ((cardX * roadW) >> 12);
					int ty0 = horizonY - ((cardY * roadW) >> 12);
					drawCachedSprite(10 + imgIdx, scale, tx0, ty0, hasCs ? 1 : 0);
				} // end billboard
			} // end segment decorations
			
			if (i <= 12) {
				Vehicle[] hitList = hitLists[i];
				int hitLen = hitListCounts[i];
				for (int j = 0; j < hitLen; j++)
					hitList[j].draw();
				Vehicle[] objList = lowerObjects[i];
				int objLen = itemFlags[i];
				for (int j = 0; j < objLen; j++)
					objList[j].drawLower();
			}
		} // end slot loop

		// Restores the status-bar clip for the callers.
		clipToStatusBar();

	}

	/**
	 * Fills a segment side clipped to leftBound. When the near corner is left of the bound, its y
	 * is interpolated along the edge to the bound. Returns early when both far corners lie at or
	 * left of the bound.
	 */
	private static void fillRoadLeft(int lx0, int rx0, int lx1, int rx1,

			int cy0, int ly1, int leftBound, int backColor, int faceColor) {
		int ly0 = cy0;
		int cx, cy, tipX;
		if (rx0 > lx0) {
			if (lx0 < leftBound) {
				ly0 = ly1 + (cy0 - ly1) * (leftBound - rx0) / (lx0 - rx0) + 1;
				lx0 = leftBound;
			}
			cx = lx0;
			cy = ly1;
			tipX = rx0;
		} else {
			if (rx0 < leftBound)
				rx0 = leftBound;
			cx = rx0;
			cy = cy0;
			tipX = lx0;
		}
		int maxX = Math.max(lx1, rx1);
		if (maxX <= leftBound)
			return;
		if (maxX > tipX) {
			graphics.setColor(backColor);
			graphics.fillRect(cx, ly1, maxX - cx, cy0 - ly1);
		}
		graphics.setColor(faceColor);
		if (tipX > leftBound)
			graphics.fillTriangle(lx0, ly0, rx0, ly1, cx, cy);
		if (cx > leftBound)
			graphics.fillRect(leftBound, ly1, cx - leftBound, cy0 - ly1);
	}

	/**
	 * Mirror of fillRoadLeft, clipped to rightBound. The back panel is also clamped to leftBound.
	 */
	private static void fillRoadRight(int lx0, int rx0, int lx1, int rx1,

			int cy0, int ly1, int leftBound, int rightBound, int backColor, int faceColor) {
		int ly0 = cy0;
		int cx, cy, tipX;
		if (rx0 < lx0) {
			if (lx0 > rightBound) {
				ly0 = ly1 + (cy0 - ly1) * (rightBound - rx0) / (lx0 - rx0) + 1;
				lx0 = rightBound;
			}
			cx = lx0;
			tipX = rx0;
			cy = ly1;
		} else {
			if (rx0 > rightBound)
				rx0 = rightBound;
			cx = rx0;
			tipX = lx0;
			cy = cy0;
		}
		int minX = Math.min(lx1, rx1);
		if (minX >= rightBound)
			return;
		// Far panel background colour
		if (minX < tipX) {
			graphics.setColor(backColor);
			if (minX < leftBound) {
				minX = leftBound;
			}
			graphics.fillRect(minX, ly1, cx - minX, cy0 - ly1);
		}
		graphics.setColor(faceColor);
		// Near face of track segment
		if (tipX < rightBound)
			graphics.fillTriangle(lx0, ly0, rx0, ly1, cx, cy);
		// Extension to the right bound
		if (cx < rightBound)
			graphics.fillRect(cx, ly1, rightBound - cx, cy0 - ly1);
	}

}
