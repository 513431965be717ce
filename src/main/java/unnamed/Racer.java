/*
 * Simulates and draws one car in an overhead racing game, driven by local keys, by remote input or
 * by a steering routine, as chosen by kind. Each update, updateMovement turns input, or the aim at
 * a point ahead on Game.path, into bit flags for steer, which adjusts heading and velocity.
 * updatePhysics then moves the car, applies height, zones, pickups and car-to-car pushes, and lays
 * out the sprite for draw and drawShadow. updateTrack counts laps as the car is matched to the
 * path. Path lookups return results through shared static fields, so each caller reads pathX,
 * pathY, bestIndex or bestStart right after the call that set them. Positions are kept at 32 units
 * per pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Racer
{
	/**
	 * Output of findTrackPoint: the interpolated path point in pixels, valid until the next call.
	 */
	public static int pathX, pathY;
	public static int pathIndex;
	/**
	 * Output of findNearestSegment: path index and track distance of the closest qualifying point,
	 * both -1 when none qualifies.
	 */
	public static int bestIndex, bestStart;
	/**
	 * Output of placeStrip, copied into spriteX, spriteY and frame by updatePhysics.
	 */
	public static int stripFrame, stripX, stripY;
	public int progress = -1;
	public int laps = 0;
	/**
	 * Grows by Game.lapLength per counted lap, so progress keeps rising across the finish line.
	 */
	public int lapOffset = 0;
	public int timer;
	public int cooldown = 0;
	public int tick;
	/**
	 * Index into Game.path of a point's distance entry, where path searches start; 5 is the first
	 * such index.
	 */
	public int level;
	/**
	 * Current distance along the lap, compared with path distances.
	 */
	public int segment;
	public int kind;
	public int angle;
	public int speed;
	public int strayTime;
	public int lookAhead;
	/**
	 * While nonzero the AI aims from its present position rather than a predicted one, keeps its
	 * jitter and widens its steering tolerance.
	 */
	public int cornerTime;
	/**
	 * Offset added to the AI's aim so its line is less exact.
	 */
	public int jx;
	public int jy;
	public int powerUp = -1;
	/**
	 * Team tag; pickups laid by a racer of the same group spare it.
	 */
	public byte group;
	public boolean finished = false;
	public int finishedSteps = 0;
	public int finishFrame = 0;
	public int idleTime = 0;
	public final int limit = 50;
	public int lapDelay = 0;
	public int posX;
	public int posY;
	public int movex;
	public int movey;
	/**
	 * Kept in 0..511 by addHeading, 16 units per each of 32 directions.
	 */
	public short heading;
	/**
	 * Below 20 the car touches zones, pickups and other cars; climb is the vertical speed.
	 */
	public int height;
	public int climb;
	public byte sprite;
	public boolean visible = false;
	public boolean showShadow = false;
	public short spriteX;
	public short spriteY;
	public int frame;
	public short shadowX;
	public short shadowY;
	public short clipX;
	public short clipY;
	public short clipRight;
	public short clipBottom;
	public short clipWidth;
	public short clipHeight;
	public short turboTime = 0;
	/**
	 * Ticks left in a skid; while positive, steering input is ignored and the car spins.
	 */
	public short SKID = 0;
	public short reserved = 0;
	public int effectDelay = 0;
	public boolean modified = false;
	/**
	 * 0 normal, 1 crash on next landing, 2 and up counts a crash's ticks until respawn at 30.
	 */
	public int crash = 0;
	public int crashX;
	public int crashY;

	/**
	 * A remote racer registers under Game.session.id here, and onExit undoes that.
	 */
	public Racer(int kind1)
	{
		this.kind = kind1;
		this.level = 5;
		this.segment = 0;
		this.timer = 0;
		this.tick = 0;
		this.speed = 240 + Game.random(50);
		this.strayTime = 0;
		this.cornerTime = 0;
		this.randomizeAI();
		if (kind1 == 3)
		{
			Game.register(Game.session.id, 3);
		}
	}

	public void onExit()
	{
		if (this.kind == 3)
		{
			Game.unregister();
		}
	}

	/**
	 * Players get speed 768 in turbo and 256 otherwise and steer from key bits; the AI picks an
	 * aim point, sets speed and tolerance from its gap to the player and turns with the same bits.
	 * findTrack decides whether the car is matched to the path this update.
	 */
	public void updateMovement(boolean findTrack)
	{
		if (this.kind == 1)
		{
			if (this.turboTime == 0)
			{
				this.speed = 256;
			}
			else
			{
				this.speed = 768;
			}
			steer(Game.input.keys);
			if (findTrack)
				snapToTrack();
		}
		else if (this.kind == 3)
		{
			if (this.turboTime == 0)
			{
				this.speed = 256;
			}
			else
			{
				this.speed = 768;
			}
			steer(Game.remoteInput());
			if (findTrack)
				snapToTrack();
		}
		else if (this.kind == 2)
		{
			int k = this.segment;
			int i2 = this.posX >> 5;
			int j2 = this.posY >> 5;
			if (findTrack)
			{
				findNearestSegment(i2, j2, this.level, this.segment);
				// -1 means none of the three tested points qualified, so segment and level stay
				// unchanged.
				if (Racer.bestStart == -1)
				{
					k = this.segment;
				}
				else
				{
					k = Racer.bestStart;
					updateTrack(k);
					this.segment = k;
					this.level = Racer.bestIndex;
				}
				// A racer with a power-up acts only on a 1-in-10 roll, and only when its velocity
				// direction is within 2 steps of the target direction. The default case forces a
				// difference of 10 so it never fires.
				if (this.powerUp != -1 && Game.random(10) == 5)
				{
					Racer playerRacer = Game.racers[0];
					int targetAngle;
					int moveAngle;
					switch (this.powerUp)
					{
						// Turbo fires when heading for the track point 200 ahead, a shot when
						// heading at the player, a trap when heading away from the player.
						case 0:
							Racer.findTrackPoint(this.segment + 200, this.level);
							targetAngle = Racer.angleOf(Racer.pathX - i2, Racer.pathY - j2);
							moveAngle = Racer.angleOf(this.movex, this.movey);
							break;
						case 1:
							targetAngle = Racer.angleOf((playerRacer.posX >> 5) - i2,
									(playerRacer.posY >> 5) - j2);
							moveAngle = Racer.angleOf(this.movex, this.movey);
							break;
						case 2:
							targetAngle = Racer.angleOf(i2 - (playerRacer.posX >> 5),
									j2 - (playerRacer.posY >> 5));
							moveAngle = Racer.angleOf(this.movex, this.movey);
							break;
						default:
							targetAngle = 0;
							moveAngle = 10;
							break;
					}
					if (Game.abs(targetAngle - moveAngle) < 3)
					{
						performAction();
					}
				}
			}
			// progress adds lapOffset to the in-lap segment, giving the total distance
			// for comparing racers.
			this.progress = k + this.lapOffset;
			if (this.cornerTime > 0)
				this.cornerTime--;
			int k1 = k + this.lookAhead;
			// Without cornering, aim from where the car will be eight ticks on: (posX + 8 * movex)
			// >> 5.
			if (this.cornerTime == 0)
			{
				i2 = this.posX + (this.movex << 3) >> 5;
				j2 = this.posY + (this.movey << 3) >> 5;
			}
			findTrackPoint(k1, this.level);
			int l2 = i2 - Racer.pathX;
			int i3 = j2 - Racer.pathY;
			// Positive when the player is ahead of this racer.
			int j3 = Game.racers[0].progress - this.progress;
			// Jitter applies only when leading the player or cornering, so a trailing AI drives a
			// cleaner line.
			if (j3 < 0 || this.cornerTime != 0)
			{
				l2 += this.jx;
				i3 += this.jy;
			}
			int j = 0;
			// Direction error on the 32-step circle, wrapped into -16..16; target 2 with facing 30
			// gives -28, which becomes 4.
			int j4 = Racer.angleOf(-l2, -i3) - this.getFacing();
			if (j4 > 16)
				j4 -= 32;
			else if (j4 < -16)
				j4 += 32;
			if (j4 == 0)
			{
				steer(0);
				this.strayTime++;
			}
			else
			{
				int k4;
				int l4;
				int brainDelay;
				// Far behind it seeks a higher target speed, close a middle one; more than 20
				// ahead it slows and tolerates more error. raceMode 3 uses its own targets.
				if (j3 > 150)
				{
					k4 = 1;
					l4 = 5;
					if (Game.raceMode == 3)
					{
						brainDelay = 260;
					}
					else
					{
						brainDelay = 280;
					}
				}
				else if (j3 > -20)
				{
					k4 = 1;
					l4 = 5;
					if (Game.raceMode == 3)
					{
						brainDelay = 180;
					}
					else
					{
						brainDelay = 256;
					}
				}
				else
				{
					k4 = 3;
					l4 = 7;
					if (Game.raceMode == 3)
					{
						brainDelay = 250;
					}
					else
					{
						brainDelay = 210;
					}
				}
				this.speed += Game.ease(brainDelay - this.speed);
				if (this.cornerTime != 0)
				{
					k4 = 4;
					l4 = 8;
				}
				// Turbo overrides the eased speed; on its last tick speed drops back to 256.
				if (this.turboTime > 1)
				{
					this.speed = 768;
				}
				else if (this.turboTime == 1)
					this.speed = 256;
				// Small errors are ignored for up to l4 straight updates; past that strayTime
				// forces a correction.
				if (Game.abs(j4) <= k4 && this.strayTime <= l4)
				{
					steer(0);
					this.strayTime++;
				}
				else
				{
					this.strayTime = 0;
					// A positive error sets bit 0, turned by +turnSpeed in steer; a negative one
					// sets bit 1.
					if (j4 > 0)
						j |= 1;
					if (j4 < 0)
						j |= 2;
					steer(j);
				}
			}
			if (Game.random(20) == 1)
			{
				this.randomizeAI();
			}
		}
	}

	public void steer(int i)
	{
		// Once a racer has 3 laps it is forced into finished mode, except in gameMode 5. A
		// finished racer coasts for 10 ticks and then holds off the throttle, or holds it off at
		// once in raceMode 3. finishFrame records the frame when this began.
		if (this.laps >= Game.LAPS)
			this.finished = true;
		if (Game.gameMode == 5)
			this.finished = false;
		if (this.finished)
		{
			if (this.finishedSteps == 0)
				this.finishFrame = Game.frameCount;
			if (this.finishedSteps > 10 || Game.raceMode == 3)
				i = 4;
			else
				i = 0;
			this.finishedSteps++;
		}
		// bit 0 and bit 1 turn, bit 2 holds off the throttle
		boolean flag0 = (i & 1) != 0;
		boolean flag1 = (i & 2) != 0;
		boolean flag2 = (i & 4) != 0;
		// While skidding the heading drops by 30 per call, spinning the car.
		if (this.SKID == 0)
		{
			if (flag0)
				addHeading(Game.turnSpeed);
			if (flag1)
				addHeading(-Game.turnSpeed);
		}
		else
			addHeading(-30);
		// Thrust direction follows heading only near the ground, so an airborne or skidding car
		// keeps its line.
		if (this.height < 10 && this.SKID == 0)
			this.angle = getFacing();
		int i2 = this.movex;
		int j2 = this.movey;
		if (this.SKID > 0)
		{
			// Skid shakes the velocity by a tick-driven amount between -15 and 14 per axis.
			i2 = i2 + (tick % 30) - 15;
			j2 = j2 + (tick * 3 % 30) - 15;
		}
		// cooldown blocks thrust for that many calls; friction still applies.
		if (this.cooldown > 0)
		{
			this.cooldown--;
		}
		else if (!flag2)
		{
			// Clearing bit 0 gives the even index of the direction's x entry in
			// Game.directionTable; y follows it.
			int j3 = this.angle & 0xfffffffe;
			int l3 = Game.directionTable[j3] * this.speed >> 7;
			int i4 = Game.directionTable[j3 + 1] * this.speed >> 7;
			// Velocity closes 1/accelDivisor of its gap to the target per call: with divisor 4, 0
			// toward 100 becomes 25. A gap below the divisor stays unclosed.
			i2 += (l3 - i2) / Game.accelDivisor;
			j2 += (i4 - j2) / Game.accelDivisor;
		}
		// Friction scales velocity by 256/frictionDivisor.
		i2 = (i2 << 8) / Game.frictionDivisor;
		j2 = (j2 << 8) / Game.frictionDivisor;
		this.movex = i2;
		this.movey = j2;
		this.tick++;
	}

	/**
	 * Spends the held power-up; powerUp is cleared even when no free pickup slot exists.
	 */
	public void performAction()
	{
		switch (this.powerUp)
		{
			case 0:
				playEffect((byte) 5);
				this.turboTime = 8;
				break;

			case 1:
				// Takes the first empty Game.pickups slot, placing the item's 16-pixel box centred
				// on the car.
				for (int i = 0; i < Game.pickups.length; i++)
				{
					if (Game.pickups[i] != null)
						continue;
					// Facing rounded down to an even direction; the item's velocity is that table
					// entry divided by 16. updatePhysics reads type at index 2 and group at index
					// 6.
					int l = this.heading >> 4 & 0x1e;
					int i3 = Game.directionTable[l];
					int i4 = Game.directionTable[l + 1];
					int j4 = i3 >> 4;
					int k4 = i4 >> 4;
					short aword1[] =
							{ (short) ((this.posX >> 5) - 8), (short) ((this.posY >> 5) - 8), 4, (short) j4,
									(short) k4, 0, (short) this.group };
					Game.pickups[i] = aword1;
					break;
				}
				break;

			case 2:
				for (int j = 0; j < Game.pickups.length; j++)
				{
					if (Game.pickups[j] != null)
						continue;
					// Index 3 holds a counter starting at 0 and index 4 the group; updatePhysics
					// spares the same group while the counter is 10 or less.
					short aword2[] =
							{ (short) ((this.posX >> 5) - 8), (short) ((this.posY >> 5) - 8), 3, 0,
									(short) this.group };
					Game.pickups[j] = aword2;
					break;
				}

				break;

			default:
				break;
		}
		this.powerUp = -1;
	}

	public void randomizeAI()
	{
		// One roll in 16 starts a cornering spell with wide jitter; otherwise jitter is narrow.
		// lookAhead is rerolled either way.
		if (Game.random(16) == 1)
		{
			this.cornerTime = 25 + Game.random(35);
			this.jx = Game.random(70) - 35;
			this.jy = Game.random(70) - 35;
		}
		else
		{
			this.jx = Game.random(30) - 15;
			this.jy = Game.random(30) - 15;
		}
		this.lookAhead = 70 + Game.random(40);
	}

	/**
	 * The same path match as the AI branch of updateMovement, for player and remote cars, also
	 * refreshing progress.
	 */
	public void snapToTrack()
	{
		findNearestSegment(this.posX >> 5, this.posY >> 5, this.level, this.segment);
		int i = 0;
		if (Racer.bestStart == -1)
		{
			i = this.segment;
		}
		else
		{
			i = Racer.bestStart;
			updateTrack(i);
			this.segment = i;
			this.level = Racer.bestIndex;
		}
		this.progress = i + this.lapOffset;
	}

	/**
	 * A backward jump of more than 100 segments is taken as crossing the finish line. lapDelay
	 * then blocks a repeat count for 50 updates.
	 */
	public void updateTrack(int i)
	{
		if (this.lapDelay != 0)
			this.lapDelay--;
		else if (i - this.segment < -100)
		{
			this.lapDelay = 50;
			this.laps++;
			this.lapOffset += Game.lapLength;
			if (this == Game.racers[0])
				Game.onPlayerLap();
		}
		// idleTime counts consecutive calls without a change of segment.
		if (i == this.segment)
			this.idleTime++;
		else
			this.idleTime = 0;
		// After more than 50 updates on the same segment a non-finished racer is flagged to crash
		// and later respawns.
		if (this.idleTime > 50 && !this.finished)
		{
			this.crash = 1;
			this.idleTime = 0;
		}
	}

	// maps a vector to one of 32 directions, in steps of two
	public static int angleOf(int i, int j)
	{
		// Screen y grows downward, so it is flipped: 0 is +x, 8 up, 16 -x, 24 down. A zero vector
		// returns 24.
		j = -j;
		if (i == 0)
		{
			if (j > 0)
				return 8;
			return 24;
		}
		if (j == 0)
		{
			if (i > 0)
				return 0;
			return 16;
		}
		// Signed 1024·dx/dy; angleOf(10, -10) gives j 10, k 1024, bucket 4, up and to the right.
		int k = (i << 10) / j;
		if (i < 0 && j < 0)
			return 16 + slopeBucket(k);
		if (k < 0)
		{
			if (i < 0)
				return 16 - slopeBucket(-k);
			// Lower-right quadrant; the mask wraps a bucket of 0 to 0.
			return 32 - slopeBucket(-k) & 0x1f;
		}
		else
		{
			return slopeBucket(k);
		}
	}

	// direction step for a slope scaled by 1024
	public static int slopeBucket(int i)
	{
		// Larger ratios mean flatter lines and fewer steps from the x axis; 1024 exceeds 840 and
		// gives 4.
		if (i > 10434)
			return 0;
		if (i > 1914)
			return 2;
		if (i > 840)
			return 4;
		if (i > 310)
			return 6;
		else
			return 8;
	}

	// interpolates the path point at the given track distance, searching from index k
	public static void findTrackPoint(int i, int k)
	{
		int l = i % Game.lapLength;
		// Near the lap start a search index far along is reset to 5 so the search doesn't walk
		// almost the whole path.
		if (l < 100 && k > 20)
			k = 5;
		// Path holds x, y, distance triples; index k names a distance entry, with x at k-2, y at
		// k-1 and the previous point at k-5..k-3. The search wraps to 5 at the end.
		int i1 = Game.pathPointCount * 3 + 5;
		int j1 = 0;
		while (true)
		{
			short word0 = Game.path[k];
			if (word0 >= l)
			{
				j1 = Game.path[k] - Game.path[k - 3];
				int k1 = l - Game.path[k - 3];
				// Linear interpolation: previous (10,20) at 100, next (30,60) at 200 and distance
				// 150 give (20,40).
				int l1 = Game.path[k - 5] + ((Game.path[k - 2] - Game.path[k - 5]) * k1) / j1;
				int i2 = Game.path[k - 4] + ((Game.path[k - 1] - Game.path[k - 4]) * k1) / j1;
				pathX = l1;
				pathY = i2;
				pathIndex = k;
				return;
			}
			k += 3;
			if (k >= i1)
				k = 5;
		}
	}

	public static void findNearestSegment(int xpos, int ypos, int l, int rot)
	{
		// Starts at a large value so any qualifying point wins.
		int i1 = 0x5f5e100;
		int j1 = Game.pathPointCount * 3 + 5;
		int k1 = -1;
		int l1 = -1;
		int i2 = 3;
		// Tests only three consecutive points from index l, tracking a moving car without jumping
		// far.
		do
		{
			i2--;
			if (i2 < 0)
				break;
			int j2 = xpos - Game.path[l - 5];
			int k2 = ypos - Game.path[l - 4];
			int l2 = Game.distanceSquared(j2, k2);
			// A point qualifies if not behind rot, or so far behind that it is just past the
			// finish: rot 990, point 5, lapLength 1000 gives 985 ≥ 800.
			if (l2 < i1 && (Game.path[l - 3] >= rot || rot - Game.path[l - 3] >= Game.lapLength - 200))
			{
				i1 = l2;
				k1 = Game.path[l - 3];
				l1 = l;
			}
			l += 3;
			if (l >= j1)
				l = 5;
		}
		while (true);
		bestIndex = l1;
		bestStart = k1;
	}

	public void setPosition(int i, int j, int k, byte byte0)
	{
		// Pixels scale up by 32; k is one of 16 directions, 32 heading units each.
		this.posX = i << 5;
		this.posY = j << 5;
		k <<= 5;
		this.heading = (short) k;
		this.sprite = byte0;
		this.height = 0;
		this.climb = 0;
	}

	public void updatePhysics(boolean flag)
	{
		boolean playervehicle = this == Game.racers[0];
		boolean spinning = this == Game.spinningRacer;
		// A crashed car is held in place for 30 ticks, then respawned 50 distance units back.
		if (this.crash >= 2)
		{
			this.crash++;
			if (this.crash < 30)
			{
				this.movex = 0;
				this.movey = 0;
				this.posX = this.crashX;
				this.posY = this.crashY;
			}
			if (this.crash == 30)
			{
				respawn(this.segment - 50, this.level, 0);
				this.crash = 0;
			}
			this.showShadow = false;
		}
		else
		{
			// height is the car's height, climb its vertical speed, and gravity is 2. On landing
			// the car bounces with two thirds of its speed, unless a pending crash turns the
			// landing into a crash.
			this.climb -= 2;
			this.height += this.climb;
			if (this.height < 0)
			{
				if (this.crash == 1)
				{
					this.crash = 2;
					this.movex = 0;
					this.movey = 0;
					this.crashX = this.posX;
					this.crashY = this.posY;
					if (playervehicle)
					{
						Game.vibrate(600);
					}
				}
				else
				{
					this.height = 4;
					// Landing with climb -12 bounces with 8.
					this.climb = (Game.abs(this.climb) << 2) / 6;
					// The spinning racer turns a weak bounce into -33, so next update it lands
					// hard: climb -35, bounce 35·4/6 = 23, and it keeps hopping.
					if (spinning && this.climb < 10)
						this.climb = -33;
					if (this.climb > 10)
						playEffect((byte) 6);
				}
			}
			this.posX += this.movex;
			this.posY += this.movey;
			if (spinning)
				this.heading += 38;
		}
		if (this.turboTime != 0)
			this.turboTime--;
		if (this.SKID > 0)
			this.SKID--;
		if (this.height < 20)
		{
			int i = this.movex;
			int j = this.movey;
			int k = this.posX >> 5;
			int l = this.posY >> 5;
			boolean flag1 = false;
			boolean flag2 = false;
			boolean flag3 = false;
			boolean flag4 = false;
			boolean flag5 = false;
			// Zone rows are {type, left, top, right, bottom} in pixels; i3, j3 are offsets inside
			// the box, k2, l2 its size. Scanning stops at the first zone that sets a flag.
			for (int i1 = 0; i1 < Game.zones.length; i1++)
			{
				int j1 = Game.zones[i1][1];
				int k1 = Game.zones[i1][2];
				int l1 = Game.zones[i1][3];
				int i2 = Game.zones[i1][4];
				if (k >= j1 && k <= l1 && l >= k1 && l <= i2)
				{
					int j2 = Game.zones[i1][0];
					int k2 = l1 - j1;
					int l2 = i2 - k1;
					int i3 = k - j1;
					int j3 = l - k1;
					switch (j2)
					{
						case 0:
						default:
							// Types outside 1..9 index Game.zoneTypes after subtracting 128; entry
							// [1] picks the behaviour.
							j2 -= 128;
							switch (Game.zoneTypes[j2][1])
							{
								case 0:
									// The box's diagonals split it into four triangles, and the
									// car is pushed out at speed 100 through its triangle's edge:
									// near the top middle, k3 is small while l3 and k4 are near
									// 128, so movey becomes -100.
									int k3 = (j3 << 8) / l2;
									int l3 = ((k2 - i3) << 8) / k2;
									int k4 = (i3 << 8) / k2;
									if (l3 > k3 && k4 > k3)
									{
										this.movey = -100;
										break;
									}
									if (l3 > k3 && k4 < k3)
									{
										this.movex = -100;
										break;
									}
									if (l3 < k3 && k4 < k3)
									{
										this.movey = 100;
										break;
									}
									if (l3 < k3 && k4 > k3)
										this.movex = 100;
									break;

								case 1:
									flag3 = true;
									break;

								case 2:
									flag2 = true;
									break;

								case 6:
									skid();
									break;

								case 7:
									flag4 = true;
									break;

								case 3:
									// A disc of diameter k2 centred in the box; inside it velocity
									// becomes four times the offset from the centre, flinging the
									// car outward.
									int j4 = k2 >> 1;
									i3 -= j4;
									j3 -= j4;
									if (Game.distanceSquared(i3, j3) < j4 * j4)
									{
										this.movex = i3 << 2;
										this.movey = j3 << 2;
									}
									break;

								case 4:
									int i4 = k2 >> 1;
									i3 -= i4;
									j3 -= i4;
									// skid acts only when speeding, so in effect a speeding car
									// inside the disc skids.
									if (!(Game.distanceSquared(i3, j3) >= i4 * i4 && isSpeeding()))
									{
										skid();
									}
									break;

								case 5:
								default:
									break;
							}
							break;

						case 1:
							// Alternating 16-pixel stripes; flag1 applies Game.surface's effect
							// below.
							if ((i3 & 0x10) == 0)
							{
								flag1 = true;
							}
							break;

						case 2:
							if ((j3 & 0x10) == 0)
							{
								flag1 = true;
							}
							break;

						case 3:
							// 16-pixel squares every 32 pixels along the diagonal; case 4 mirrors
							// x for the other diagonal.
							if ((i3 & 0x10) == 0 && (j3 & 0x10) == 0 && i3 >> 5 == j3 >> 5)
							{
								flag1 = true;
							}
							break;

						case 4:
							i3 = k2 - i3 - 1;
							if ((i3 & 0x10) == 0 && (j3 & 0x10) == 0 && i3 >> 5 == j3 >> 5)
							{
								flag1 = true;
							}
							break;

						case 5:
							// flag5 (whole box, or one side of a diagonal for 6..9) makes the car
							// hop and crash on landing.
							flag5 = true;
							break;

						case 6:
							if (i3 < j3)
							{
								flag5 = true;
							}
							break;

						case 7:
							if (i3 > j3)
							{
								flag5 = true;
							}
							break;

						case 8:
							if (k2 - i3 < j3)
							{
								flag5 = true;
							}
							break;

						case 9:
							if (k2 - i3 > j3)
							{
								flag5 = true;
							}
							break;
					}
					if (flag5 || flag3 || flag2 || flag1 || flag4)
						break;
				}
			}

			if (this.movex != i || this.movey != j)
			{
				if (playervehicle)
				{
					Game.vibrate(150);
				}
			}
			int k1 = Game.pickups.length;
			for (int l4 = 0; l4 < k1; l4++)
			{
				short aword3[] = Game.pickups[l4];
				// A pickup is touched within 16 pixels of its centre on both axes.
				if (aword3 == null || Game.abs((this.posX - ((int) aword3[0] + 8 << 5))) > 512 || Game.abs((this.posY - ((int) aword3[1] + 8 << 5))) > 512)
					continue;
				switch (aword3[2])
				{
					case 4:
						if (aword3[6] == this.group)
							continue;
						this.crash = 1;
						Game.removePickup(l4);
						break;

					case 0:
					case 1:
					case 2:
						// Replaces any held power-up. The argument is the x entry of a path point
						// a whole number of points past the player's level, keeping triple
						// alignment.
						powerUp = aword3[2];
						Game.removePickup(l4);
						Game.schedulePickup(Game.racers[0].level - 2 + 3 * (20 + Game.random(20)));
						playEffect((byte) 8);
						break;

					case 3:
						// Skids other groups, and the own group once the counter exceeds 10.
						if (aword3[3] > 10 || aword3[4] != this.group)
							skid();
						break;

					default:
						break;
				}
			}

			// Jumps and slowdowns act only above 90 on an axis.
			if (isSpeeding())
			{
				if (flag1)
				{
					switch (Game.surface)
					{
						case 1:
							flag3 = true;
							break;

						case 7:
							flag4 = true;
							break;

						default:
							break;
					}
				}
				if (flag4)
				{
					// Speed times 8/9: 180 becomes 160.
					this.movex = (this.movex << 3) / 9;
					this.movey = (this.movey << 3) / 9;
				}
				if (flag3)
					this.climb = 10;
				if (flag2)
				{
					this.climb = 20;
					playEffect((byte) 6);
				}
			}
			if (flag5 && this.crash == 0)
			{
				this.climb = 4;
				this.crash = 1;
			}
		}
		// Cars closer than 14 pixels on both axes push apart: velocity averages with a push away
		// from each close car in turn, so movex 100 and push 40 give 70.
		if (Game.collisionsEnabled && this.height < 20)
		{
			int j5 = Game.racers.length;
			for (int l5 = 0; l5 < j5; l5++)
			{
				Racer objectcar = Game.racers[l5];
				if (objectcar != this && objectcar.crash == 0 && objectcar.height < 20)
				{
					int i2 = this.posX - objectcar.posX;
					int j2 = this.posY - objectcar.posY;
					if (Game.abs(i2) < 448 && Game.abs(j2) < 448)
					{
						int l2 = angleOf(i2, j2) & 0x1e;
						int i3 = Game.directionTable[l2] >> 2;
						int j3 = Game.directionTable[l2 + 1] >> 2;
						this.movex = this.movex + i3 >> 1;
						this.movey = this.movey + j3 >> 1;
						if (!this.finished)
							this.playEffect((byte) 9);
					}
				}
			}

		}
		if (this.effectDelay != 0)
			this.effectDelay--;
		if (flag)
		{
			// A 20-pixel box around the car, raised by height/4, moved by the camera and clipped
			// to the 176 by 140 view.
			int k = this.posX + Game.offsetX >> 5;
			int l = this.posY + Game.offsetY >> 5;
			int i2 = this.height >> 2;
			this.clipX = (short) (-10 + k);
			this.clipY = (short) (-10 + l - i2);
			this.clipRight = (short) (this.clipX + 20);
			this.clipBottom = (short) (this.clipY + 20);
			this.showShadow = i2 > 1;
			int xs = k - (Game.cameraX + 10);
			int ys = l - (Game.cameraY + 10 + i2);
			this.clipX -= Game.cameraX;
			this.clipY -= Game.cameraY;
			this.clipRight -= Game.cameraX;
			this.clipBottom -= Game.cameraY;
			this.clipX = (short) Game.max(this.clipX, 0);
			this.clipY = (short) Game.max(this.clipY, 0);
			this.clipRight = (short) Game.min(this.clipRight, 176);
			this.clipBottom = (short) Game.min(this.clipBottom, 140);
			// A crashed car blinks by flipping visible each frame, without shadow.
			if (this.crash > 1)
			{
				this.showShadow = false;
				this.visible = !this.visible;
			}
			else
			{
				this.visible = this.clipX <= this.clipRight && this.clipY <= this.clipBottom;
				this.showShadow = this.visible && this.showShadow;
			}
			if (this.visible)
			{
				// The view sits 42 pixels down the screen, matching draw's clip.
				ys += 42;
				if (this.crash < 2)
				{
					this.clipY += 42;
					this.clipBottom += 42;
					// The shadow drops a further 1 + 4·lift/10 pixels as the car rises.
					short word0 = (short) (ys + 7 + i2);
					if (i2 > 0)
						word0 = (short) (word0 + (1 + (i2 << 2) / 10));
					this.shadowX = (short) (xs + 4);
					this.shadowY = (short) (word0 + 5);
					this.clipWidth = (short) (this.clipRight - this.clipX);
					this.clipHeight = (short) (this.clipBottom - this.clipY);
					Racer.placeStrip(xs, ys, this.heading >> 5 & 0xf);
					this.spriteX = (short) Racer.stripX;
					this.spriteY = (short) Racer.stripY;
					this.frame = Racer.stripFrame;
				}
				else
				{
					this.spriteX = (short) (xs - 1 + Game.random(3));
					this.spriteY = (short) (ys - 1 + Game.random(3));
					if (Game.random(3) != 0)
					{
					}
					this.frame = 0;
				}
			}
		}
	}

	public void skid()
	{
		if (isSpeeding())
		{
			// Lasts 12 to 14 ticks.
			this.SKID = (short) (12 + tick % 3);
			playEffect((byte) 7);
		}
	}

	public void respawn(int i, int j, int k)
	{
		// Places the car at distance i facing the point 50 further, dropped from height 36.
		// updateTrack sees the move first; a 50 jump back is under the lap threshold.
		if (this.kind == 2)
		{
			this.speed = 270;
		}
		updateTrack(i);
		this.segment = i;
		this.level = j;
		findTrackPoint(i, j);
		this.posX = Racer.pathX << 5;
		this.posY = Racer.pathY << 5;
		int l = Racer.pathX;
		int i1 = Racer.pathY;
		findTrackPoint(i + 50, j);
		int j1 = Racer.angleOf(Racer.pathX - l, Racer.pathY - i1);
		this.heading = (short) (j1 << 4);
		if (k != 0)
		{
			// Adding 8 turns a quarter, shifting the car sideways by k.
			j1 = j1 + 8 & 0x1e;
			int k1 = Game.directionTable[j1] * k;
			int l1 = Game.directionTable[j1 + 1] * k;
			this.posX += k1 << 1;
			this.posY += l1 << 1;
		}
		this.movex = 0;
		this.movey = 0;
		this.height = 36;
		this.climb = -8;
		this.crash = 0;
	}

	public boolean isAheadOf(Racer objectcar)
	{
		// A finished racer is ahead of everyone not finished, and of finished racers with a later
		// finishFrame. Otherwise the racer further along is ahead.
		return this.finished && objectcar.finished && objectcar.finishFrame > this.finishFrame
				|| !this.finished && !objectcar.finished && objectcar.progress < this.progress || this.finished && !objectcar.finished;
	}

	public boolean canAct()
	{
		// True only off screen, not crashing and near the ground.
		return !this.visible && this.crash == 0 && this.height < 15;
	}

	public boolean isSpeeding()
	{
		return Game.abs(this.movex) > 90
				|| Game.abs(this.movey) > 90;
	}

	public static void placeStrip(int x_pos, int y_pos, int direction)
	{
		// The strip holds 16 frames 20 pixels wide; it is offset so the direction's frame lands at
		// x and the clip shows only it. Direction 0 uses frame 4, 80 pixels left.
		Racer.stripX = x_pos - 20 * (direction + 4 & 0xf);
		Racer.stripY = y_pos;
		Racer.stripFrame = 0;
	}

	public void draw(Graphics g)
	{
		// Uses the layout from updatePhysics(true); the crash image is centred and clipped to the
		// whole view.
		if (this.visible)
			if (this.crash > 1)
			{
				g.setClip(0, 42, 176, 140);
				g.drawImage(Game.crashImage, this.spriteX - 10, this.spriteY - 10, 0);
			}
			else
			{
				g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				g.drawImage(Game.carImages[sprite], this.spriteX, this.spriteY, 0);
			}
	}

	public void drawShadow(Graphics g)
	{
		// Sets no clip, so the last clip set on g applies.
		if (this.showShadow)
			g.drawImage(Game.shadowImage, this.shadowX, this.shadowY, 0);
	}

	public int getScreenX()
	{
		// Camera corner: car pixel plus a velocity lead limited by Game.clamp, minus half the view
		// (88 here, 70 in getScreenY).
		int i = this.movex >> 1;
		if (Game.raceMode == 3)
			i >>= 2;
		i = Game.clamp(i, 65);
		i += this.posX >> 5;
		i -= 88;
		return i;
	}

	public int getScreenY()
	{
		int i = this.movey >> 1;
		if (Game.raceMode == 3)
			i >>= 2;
		i = Game.clamp(i, 65);
		i += this.posY >> 5;
		i -= 70;
		return i;
	}

	public int getFacing()
	{
		return this.heading >> 4;
	}

	public void addHeading(int i)
	{
		// 500 plus 30 wraps to 18.
		this.heading = (short) (this.heading + i);
		this.heading &= 0x1ff;
	}

	public boolean playEffect(byte sound)
	{
		// Only visible racers sound; each sound blocks the next 5 updatePhysics calls.
		if (this.effectDelay == 0 && this.visible)
		{
			Game.playSound(sound);
			this.effectDelay = 5;
			return true;
		}
		else
		{
			return false;
		}
	}

}
