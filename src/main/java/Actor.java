/**
 * A car, pursuer, traffic car, track object or road pickup of the race. Its type is the draw code
 * that renderTrack dispatches on: 0 player, 1 rival car, 2 traffic, 3 pursuing car, 4 track
 * object, 5 second pursuer, 6 road pickup.
 *
 * A segment is 1000 position units and speed is in 1/256 m/s (10667 is 150 km/h), so in dt ms an
 * actor moves speed * dt / 2560 units. Lateral positions are in the same units, 0 being the road
 * centre and roadHalfWidth its edge.
 */
public final class Actor {
    /**
     * The rivals of the race, one row each, loaded from TRACK.pak: [0] speed factor in 1/256,
     * [2] race position (units driven from the start line), [4] health, [5] starting health and
     * [6] rank slot, -2 once the player has passed the row. The two rival cars show the rows
     * nearest the player; the other rows drive on unseen.
     */
    public static int[][] rivalRows;

    /** Screen position and depth found by project. */
    private static int screenX, screenY, screenZ;

    /** The draw code; it never changes. */
    public int type;
    /** Behaviour: updateSpawns marks the mode-1 target 3, otherwise 0. */
    public int kind;
    /**
     * False frees the slot: advance then only lets a rival car look for a row through bind, and
     * place is what sets it true again.
     */
    public boolean active;
    /** Row of rivalRows this car shows, or -1. */
    public int rivalRow;
    /** Track segment, 0 to segmentCount - 1. */
    public int column;
    /** Position inside the segment, 0 to 999. */
    public int depth;
    /**
     * applyPhysics eases it toward laneCentre(behavior); for the player, drive clamps it to twice
     * roadHalfWidth on either side.
     */
    public int lateral;
    /**
     * Every path shown keeps it at 0 or above. Only setSpeed also updates speedChange; direct
     * writes leave that as it was.
     */
    public int speed;
    /** How much the shown speed changed at the last speed update; the HUD repaints it if not 0. */
    public int speedChange;
    /** CAR.pak 8.8 values: [0] brakes, [1] acceleration, [2] steering, each a change around 1. */
    public int[] handling;
    /** CAR.pak speeds: [1] is the top speed; nitro adds a quarter to it. */
    public int[] speeds;
    /** CAR.pak stats: [5] width and [6] length on the road. */
    public short[] stats;
    /** CAR.pak colour count. */
    public byte variant;
    public boolean isSpecial;
    public SpriteAnimation[] slots;
    /** The camera entry a takedown swings to; the camera code sets it back to 0. */
    public int cameraMode;
    /** Player: air time left. Others: ms until the next contact counts. */
    public int timer;
    /** 1 while moving forward, else 0. */
    public int direction;
    /** Steering shown: 0 straight, 1 left, 2 right. */
    public int steerFrame;
    /** Track objects: the segment they stand at. */
    public int targetSegment;
    /** Player: units driven since the start. Track objects: 0 until update places them. */
    public int progress;
    /** Track objects: the behaviour code of the track. Drivers: the lane they keep. */
    public int behavior;
    /** Health of an actor that shows no rivalRows row. */
    public int health;
    /** Slot of the cached scaled frames (framePixels) this actor draws. */
    public int frameSet;
    /** Distance ahead of the player at the last checkContact, to see overtakes. */
    private int gap;

    /**
     * Every slot gets its own SpriteAnimation. handling stays all zero until loaded, so accel,
     * brake and steer run at their neutral rates, and stats stays null, so width and length fall
     * back to objectSize.
     */
    public Actor(int type, int slotCount) {
        this.type = type;
        rivalRow = -1;
        handling = new int[5];
        speeds = new int[5];
        slots = new SpriteAnimation[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slots[i] = new SpriteAnimation();
        }
    }

    /**
     * Starts a race: the player at the start line, every other actor off the road, all rows alive
     * and unranked, and the race timers at 0. In the prize duel (mode 1) only the target that
     * updateSpawns puts in row 0 races, so the rows start dead there.
     */
    public static void resetAll() {
        Actor player = GameCanvas.player;
        // The player keeps its lateral position and loaded stats, and progress is cleared
        // separately because resetTo does not touch it.
        player.resetTo(0, 0);
        player.progress = 0;
        player.cameraMode = 0;
        // Clearing rivalRow unbinds every row, so bind picks rows afresh as the cars advance.
        for (int i = 0; i < GameCanvas.cars.length; i++) {
            GameCanvas.cars[i].active = false;
            GameCanvas.cars[i].rivalRow = -1;
        }
        for (int i = 0; i < GameCanvas.trafficCars.length; i++) {
            GameCanvas.trafficCars[i].active = false;
        }
        for (int i = 0; i < GameCanvas.trackObjects.length; i++) {
            GameCanvas.trackObjects[i].active = false;
            // Health 1 keeps a track object out of advance's wrecked branch.
            GameCanvas.trackObjects[i].health = 1;
        }
        GameCanvas.firstPursuer.active = false;
        GameCanvas.secondPursuer.active = false;
        GameCanvas.coin.active = false;
        for (int r = 0; r < rivalRows.length; r++) {
            rivalRows[r][4] = GameCanvas.raceSetup[2] == 1 ? 0 : rivalRows[r][5];
            rivalRows[r][6] = -1;
        }
        // The race-wide counters in GameCanvas restart with the actors, so no timer from the last
        // race runs on.
        GameCanvas.progress = 0;
        GameCanvas.lastProgress = 0;
        GameCanvas.firstSpawnTimer = 0;
        GameCanvas.secondSpawnTimer = 0;
        GameCanvas.nitroTimer = 0;
        GameCanvas.lapBannerTimer = 0;
        GameCanvas.doubleScoreTimer = 0;
        GameCanvas.bustTime = 0;
        GameCanvas.bustKind = 0;
        GameCanvas.playerSpeed = 0;
    }

    /** How far b is ahead of a along the track, between -segmentCount*500 and segmentCount*500. */
    public static int distance(Actor a, Actor b) {
        // Example with 120 segments: a at segment 119, depth 900 and b at segment 0, depth 100
        // give -119800, which wraps to 200, so b is 200 units ahead.
        return wrap((b.column - a.column) * 1000 + b.depth - a.depth);
    }

    public static void spawnFirstPursuer() {
        spawnPursuer(GameCanvas.firstPursuer);
    }

    public static void spawnSecondPursuer() {
        spawnPursuer(GameCanvas.secondPursuer);
    }

    /** Traffic comes in 7 segments ahead, in a random lane it keeps at 60 km/h. */
    public static void spawnTraffic() {
        Actor traffic = GameCanvas.trafficCars[0];
        // Only slot 0 of trafficCars is used here, and not while it is still active, so repeated
        // calls keep one traffic car on the road.
        if (!traffic.active) {
            traffic.place(7000, GameCanvas.randomRange(0, GameCanvas.laneCount));
            // 10667 * 60 / 150 rounds to 4267.
            traffic.speed = 4267;
            traffic.health = 1;
        }
    }

    /** The distance ahead of the player; below 0 the actor is behind it, as the rank rule reads. */
    public int distanceAhead() {
        // A bound car is measured by its row's race position against the player's progress,
        // unwrapped, so laps count: a row at 25000 with progress 24000 gives 1000. Other actors
        // use the wrapped track distance.
        if (rivalRow >= 0) {
            return rivalRows[rivalRow][2] - GameCanvas.player.progress;
        }
        return distance(GameCanvas.player, this);
    }

    public int getHealth() {
        // A bound car's damage lives in its row, so it stays with the row when the car is freed
        // and the row drives on unseen.
        return rivalRow >= 0 ? rivalRows[rivalRow][4] : health;
    }

    /** Stops the actor at (column, depth). Stats, colours and slots stay as loaded. */
    public void resetTo(int column, int depth) {
        // lateral, active, behavior and progress are left as they were.
        this.column = column;
        this.depth = depth;
        speed = 0;
        speedChange = 0;
        kind = 0;
        timer = 0;
    }

    /**
     * Afterwards the actor must not be advanced, driven or drawn, because cruise, accel and
     * drawBody read these arrays.
     */
    public void release() {
        slots = null;
        stats = null;
        handling = null;
        speeds = null;
    }

    public void setFrameSet(int slot) {
        frameSet = slot;
    }

    /** Runs on every actor each world step, active or not, also with dt 0. */
    public void advance(int dt) {
        Actor player = GameCanvas.player;
        // For the player, this branch only counts down its timers, slows it after the race and
        // drives the unseen rows.
        if (type == 0) {
            // The nitro boosts while its timer is above 0; the HUD waits for it to go below 0.
            if (GameCanvas.nitroTimer >= 0) {
                GameCanvas.nitroTimer -= dt;
            }
            // Each step in the air with time passing raises event 2 above 14222 (200 km/h, 10667 *
            // 200 / 150) and event 1 below it, until the air time runs out.
            if (timer > 0) {
                timer -= dt;
                if (dt > 0) {
                    GameCanvas.onEvent(speed > 14222 ? 2 : 1);
                }
            }
            // Once the race is over no physics runs, and the payout waits for speed 0.
            if (raceOver()) {
                // With neutral handling the brake takes 4 units per ms, so a car at 150 km/h stops
                // in about 2.7 s.
                setSpeed(Math.max(0, speed - brake(dt)));
            }
            // This is called once per world step through the player, so each unseen row moves once
            // per step.
            advanceRows(dt);
            return;
        }
        if (!active) {
            // A free rival car tries on every step to take a row near the player.
            if (type == 1) {
                bind();
            }
            return;
        }
        if (timer > 0) {
            timer -= dt;
        }
        // A wrecked actor loses brake(dt) of speed every step, down to 0.
        if (getHealth() <= 0) {
            speed = Math.max(0, speed - brake(dt));
        }
        int ahead = distanceAhead();
        if (type == 1) {
            // updateWorld drives no car 3 or more segments ahead, so those drive on here.
            if (column - player.column >= 3) {
                if (getHealth() > 0) {
                    speed = cruise();
                }
                move(dt);
            }
            // Three segments behind, the car and its row part. The row stays alive for
            // advanceRows, and bind may hand a nearer row to the freed car.
            if (ahead < -3000) {
                active = false;
                rivalRow = -1;
            }
        } else if (type == 2) {
            // Traffic drops out 3 segments behind or 30 ahead of the player.
            if (ahead < -3000 || ahead > 30000) {
                active = false;
            }
        } else if (type == 3) {
            // A pursuer keeps up until it is 10 segments behind; a wrecked one only until 3
            // behind.
            if (ahead < -10000 || getHealth() <= 0 && ahead < -3000) {
                active = false;
            }
        } else if (type == 5) {
            // The second pursuer gets no other call: it closes in from behind, as fast as the
            // player can go, then stays over the player.
            speed = Math.min(ahead < 0 ? player.speed + 2000 : player.speed, player.speeds[1]);
            lateral = laneCentre(nearestLane(player.lateral));
            move(dt);
            catchPlayer();
            if (ahead < -10000) {
                active = false;
            }
        }
    }

    /** The player drives by the keys, rival cars race in lanes, a pursuer hunts the player. */
    public void applyPhysics(int dt) {
        // A step with dt 0 changes nothing, so paused frames leave speeds and lanes alone.
        if (dt == 0) {
            return;
        }
        if (type == 0) {
            if (!raceOver()) {
                drive(dt);
            }
            return;
        }
        Actor player = GameCanvas.player;
        int ahead = distanceAhead();
        int target;
        if (type == 3) {
            // Closes in from behind, pulls alongside in the next lane, then holds just ahead in
            // the player's lane.
            int lane = nearestLane(player.lateral);
            // Example: the player in lane 2 with the pursuer 1000 behind gives lane 1. In lane 0
            // it gives lane 1 instead, as no lane lies below 0.
            behavior = ahead < 0 && ahead > -1500 ? (lane > 0 ? lane - 1 : 1) : lane;
            // While behind, it aims 1500 faster than the player; once ahead, 1500 slower, so it
            // drops back into reach. The target is kept between 0 and its top speed.
            target = ahead < 0 ? player.speed + 1500 : player.speed - 1500;
            target = Math.max(0, Math.min(speeds[1], target));
        } else {
            target = cruise();
            // A faster car takes the next lane rather than run into the player.
            if (ahead < 0 && ahead > -2000 && speed > player.speed
                    && Math.abs(laneCentre(behavior) - player.lateral) < GameCanvas.laneWidth / 2) {
                // Lane 0 swerves to lane 1; any other lane swerves to the one below it.
                behavior = behavior > 0 ? behavior - 1 : 1;
            }
        }
        // Speed moves toward the target by at most accel or brake per step and stops on it, never
        // overshooting.
        if (speed < target) {
            speed = Math.min(target, speed + accel(dt));
        } else {
            speed = Math.max(target, speed - brake(dt));
        }
        // from records the old lateral so that steerFrame shows which way this step moved. steer
        // grows with speed, so a stopped car holds its lateral.
        int from = lateral;
        int goal = laneCentre(behavior);
        if (goal > lateral) {
            lateral = Math.min(goal, lateral + steer(dt));
        } else {
            lateral = Math.max(goal, lateral - steer(dt));
        }
        steerFrame = lateral < from ? 1 : lateral > from ? 2 : 0;
    }

    /** Drives on along the track; laps are counted by spawnTrackObjects, not here. */
    public void move(int dt) {
        // Example: 150 km/h over 50 ms is 10667 * 50 / 2560 = 208 units. The division truncates,
        // so very slow speeds over short steps move 0.
        int step = speed * dt / 2560;
        direction = speed > 0 ? 1 : 0;
        if (rivalRow >= 0) {
            // The row's race position moves with the shown car, so bind and distanceAhead read
            // where the car really is.
            rivalRows[rivalRow][2] += step;
        }
        if (type == 0) {
            progress += step;
        }
        // Depth past 999 carries into the next segment, wrapping from the last segment to 0; a
        // step over 1000 units crosses several segments.
        for (depth += step; depth >= 1000; depth -= 1000) {
            int from = column;
            if (++column >= GameCanvas.segmentCount) {
                column = 0;
            }
            // The player takes off over a crest: a 6 degree drop at 150 km/h flies 500 ms.
            int air = (GameCanvas.slopeTable[from] - GameCanvas.slopeTable[column]) * speed >> 9;
            // Only a launch over 200 ms sets the player airborne, and a later crest in the same
            // step overwrites an earlier one.
            if (type == 0 && air > 200) {
                timer = air;
            }
        }
    }

    /**
     * Tests contact with the player and counts overtakes. The first pursuer also busts a slow
     * player it has caught.
     */
    public void checkContact(Actor player) {
        int ahead = distanceAhead();
        int dx = lateral - player.lateral;
        // These are the overlaps along and across the road: two cars 300 long and 200 apart
        // overlap by 100 lengthwise.
        int overLength = (length() + player.length()) / 2 - Math.abs(ahead);
        int overWidth = (width() + player.width()) / 2 - Math.abs(dx);
        if (overLength > 0 && overWidth > 0) {
            // timer holds off a second hit for 500 ms after collide, and two stopped actors never
            // collide.
            if (timer <= 0 && (speed > 0 || player.speed > 0)) {
                collide(player, ahead, dx, overLength, overWidth);
            }
        } else if (gap > 0 && ahead <= 0 && type != 4) {
            // An overtake; above 200 km/h it also earns nitro.
            GameCanvas.onEvent(player.speed > 14222 ? 6 : 3);
        }
        // gap keeps this check's distance. An overtake is a change from ahead (above 0) to level
        // or behind between two checks.
        gap = ahead;
        if (type == 3) {
            catchPlayer();
        }
    }

    /**
     * Track objects: spawnTrackObjects runs as the camera enters an object's segment, so the
     * first update puts the object at targetSegment, 20 segments on, to be seen coming. Once the
     * camera has passed it, its slot is free again.
     */
    public void update() {
        if (!active) {
            return;
        }
        // progress 0 marks an object that spawnTrackObjects has just activated; setting it to 1
        // makes this placement run only once.
        if (progress == 0) {
            progress = 1;
            column = targetSegment;
            depth = 500;
            timer = 0;
            gap = 0;
        } else if (wrap((column - GameCanvas.cameraSegment) * 1000 + depth - GameCanvas.cameraDepth) < 0) {
            // Below 0 the object lies behind the camera, so its slot is free for the next spawn.
            active = false;
        }
    }

    /** Puts the actor distance units ahead of (column, depth), keeping its row's position. */
    public void moveTo(int column, int depth, int distance) {
        Actor player = GameCanvas.player;
        if (rivalRow >= 0) {
            // from is how far the given point lies ahead of the player, so the row's race position
            // becomes progress + from + distance. Measured from the player's own point, that is
            // just progress + distance.
            int from = wrap((column - player.column) * 1000 + depth - player.depth);
            rivalRows[rivalRow][2] = player.progress + from + distance;
        }
        int length = GameCanvas.segmentCount * 1000;
        // Example with 120 segments: segment 0, depth 200 and distance -3000 give -2800, which
        // wraps to 117200, that is segment 117, depth 200.
        int at = (column * 1000 + depth + distance) % length;
        if (at < 0) {
            at += length;
        }
        this.column = at / 1000;
        this.depth = at % 1000;
    }

    /** Sets the mode-1 target going at its row's speed in the lane nearest it. */
    public void start() {
        // It snaps to the nearest lane centre at once rather than steering there.
        behavior = nearestLane(lateral);
        lateral = laneCentre(behavior);
        speed = cruise();
        timer = 0;
        gap = 0;
    }

    /** Draws the actor in view slot seg, scaled by its depth, or through its animation. */
    public void drawAtSegment(int seg) {
        // project also sets screenX, screenY and screenZ, which the rest of the draw reads.
        if (!project(seg)) {
            return;
        }
        int bottom = GameCanvas.segmentClipBottom[seg];
        // Rival cars have a slot but no sheet in it: they draw their cached frames.
        if (slots.length > 0 && slots[0].levelData != null) {
            // The body is clipped to the band from row 21 down to this segment's clip bottom, 128
            // pixels wide.
            GameCanvas.intersectClip(0, 21, 128, bottom - 21);
            drawBody();
            return;
        }
        int[][] pixels = GameCanvas.framePixels[frameSet];
        // Rival cars cache {straight, turning, wrecked}; turning right is the mirrored frame.
        int f = 0;
        if (type == 1) {
            // A wreck always shows frame 2, whatever its steering.
            f = getHealth() <= 0 ? 2 : steerFrame == 0 ? 0 : 1;
        }
        int srcWidth = GameCanvas.frameWidths[frameSet][f];
        int srcHeight = GameCanvas.frameHeights[frameSet][f];
        int width = srcWidth;
        int height = srcHeight;
        int anchorX = GameCanvas.frameOffsetX[frameSet][f];
        int anchorY = GameCanvas.frameOffsetY[frameSet][f];
        // As renderTrack scales the props: below 512 the frame shrinks, never grows. Other frames
        // are full size at the player's distance from the camera: 3600 is 512 * 900 / 128.
        int scale = type == 4 ? GameCanvas.objectSizes[frameSet - 5] : 3600;
        // Size 512 means full size, and shifting by 9 divides by 512, so size 256 halves a
        // 40-pixel frame to 20, along with its anchor.
        int size = scale * GameCanvas.focalLength / screenZ;
        if (size < 512) {
            // At least one pixel stays, however far away the actor is.
            width = Math.max(1, width * size >> 9);
            height = Math.max(1, height * size >> 9);
            anchorX = anchorX * size >> 9;
            anchorY = anchorY * size >> 9;
        }
        GameCanvas.drawScaledPixels(GameCanvas.pixelBuffer, pixels[f], width, height, srcWidth,
                srcHeight, screenX, screenY, anchorX, anchorY, steerFrame == 2 ? 1 : 0, bottom);
    }

    /** Draws the player's car in view slot seg at full size. */
    public void drawAsPlayer(int seg) {
        if (project(seg)) {
            drawBody();
        }
    }

    /** Reads the keys: 1 throttle, 2 brake, 3 and 4 steering, 7 nitro. */
    private void drive(int dt) {
        byte[] keys = GameCanvas.frameKeys;
        // A nitro fires on the first frame '5' is down, or on a tap shorter than a frame.
        if ((keys[7] == 1 || keys[7] == -1) && GameCanvas.nitroCount > 0) {
            GameCanvas.useNitro();
            // Clearing the key stops a held '5' from firing again next frame.
            keys[7] = 0;
        }
        boolean boost = GameCanvas.nitroTimer > 0;
        boolean offRoad = Math.abs(lateral) > GameCanvas.roadHalfWidth;
        // Example: a top speed of 11000 becomes 13750 with nitro and 6875 off the road.
        int top = speeds[1] + (boost ? speeds[1] / 4 : 0);
        if (offRoad) {
            top >>= 1;
        }
        int v = speed;
        // Above the limit (after a nitro ends or on leaving the road) the car brakes down to it.
        // Otherwise nitro or the throttle accelerates, nitro at double rate, and with neither the
        // car loses dt/2, which is 25 per 50 ms.
        if (v > top) {
            v = Math.max(top, v - brake(dt));
        } else if (boost || keys[1] > 0) {
            v = Math.min(top, v + (boost ? 2 : 1) * accel(dt));
        } else {
            v -= dt >> 1;
        }
        // The brake key works on top of that, and setSpeed never gets a value below 0.
        if (keys[2] > 0) {
            v -= brake(dt);
        }
        setSpeed(Math.max(0, v));
        // Key 3 wins when both steering keys are down.
        int turn = keys[3] > 0 ? -1 : keys[4] > 0 ? 1 : 0;
        steerFrame = turn < 0 ? 1 : turn > 0 ? 2 : 0;
        // A bend pushes the car outwards with the square of its speed; a curve above 0 bends left.
        int curve = GameCanvas.curveTable[column];
        int s = speed >> 6;
        // Example: curve 32 over 50 ms at 150 km/h gives s = 166, s * s >> 4 = 1722, and 32 * 50 *
        // 1722 >> 16 = 42 units sideways.
        int drift = curve * dt * (s * s >> 4) >> 16;
        int limit = 2 * GameCanvas.roadHalfWidth;
        // Steering and drift together are clamped to twice roadHalfWidth on each side.
        lateral = Math.max(-limit, Math.min(limit, lateral + turn * steer(dt) + drift));
        // offRoad was taken before this step's sideways move, so event 5 goes by where the car
        // started. Event 4 needs steering against a bend of 32 or more at over half the top speed.
        if (offRoad) {
            GameCanvas.onEvent(5);
        } else if (curve * turn < 0 && Math.abs(curve) >= 32 && speed > speeds[1] / 2) {
            GameCanvas.onEvent(4);
        }
    }

    /**
     * A contact. A side hit pushes the player out; in a hit from behind the two are pushed apart
     * and whoever was behind slows down. A car or pursuer the player hits takes damage, and a
     * takedown swings the camera and starts the NITRO overlay. Track objects are knocked away.
     */
    private void collide(Actor player, int ahead, int dx, int overLength, int overWidth) {
        // This starts the 500 ms window in which checkContact ignores further contact.
        timer = 500;
        // This is the closing speed, and it sets the damage: a difference of 3000 gives 20 + 3000
        // / 100 = 50.
        GameCanvas.playerSpeed = Math.abs(player.speed - speed);
        GameCanvas.startShake(300, 1, 1);
        if (type == 4) {
            // The player loses an eighth of its speed, 8000 down to 7000, and the object leaves
            // the road at once.
            player.setSpeed(player.speed - player.speed / 8);
            GameCanvas.handleContact(player, this);
            active = false;
            return;
        }
        // The shallower overlap decides. Less overlap sideways than lengthwise is a side hit, and
        // the player moves by exactly overWidth, away from this actor.
        if (overWidth < overLength) {
            player.lateral += dx > 0 ? -overWidth : overWidth;
        } else if (ahead < 0) {
            // This actor was behind the player. It drops to 500 below the player's speed, backs
            // off by overLength and takes no damage.
            speed = Math.max(0, player.speed - 500);
            moveTo(column, depth, -overLength);
            GameCanvas.handleContact(this, player);
            return;
        } else {
            // The player was behind. It drops to 500 below this actor's speed, and this actor is
            // pushed forward clear of it.
            player.setSpeed(Math.max(0, speed - 500));
            moveTo(column, depth, overLength);
        }
        // Health is read before the damage, so the takedown below fires only on the hit that
        // wrecks the car.
        boolean alive = getHealth() > 0;
        if (type == 1 || type == 3) {
            hurt(20 + GameCanvas.playerSpeed / 100);
        }
        GameCanvas.handleContact(player, this);
        if (alive && getHealth() <= 0) {
            GameCanvas.startSlowMotion();
            GameCanvas.takedownCameraTimer = 5000;
            // A pursuer takedown uses camera entry 2, and a rival car uses entry 1.
            player.cameraMode = type == 3 ? 2 : 1;
        }
    }

    /** Busts the player when this pursuer is on it and it is slow, unless the race is over. */
    private void catchPlayer() {
        // A bust needs the player within one segment along and one lane width across; which of the
        // two is ahead does not matter.
        Actor player = GameCanvas.player;
        // 2844 is 40 km/h.
        if (player.speed < 2844 && !raceOver() && Math.abs(distanceAhead()) < 1000
                && Math.abs(lateral - player.lateral) < GameCanvas.laneWidth) {
            GameCanvas.startBust((byte) 0);
        }
    }

    /** A pursuer comes in 3 segments behind the player, at its speed, in the lane nearest it. */
    private static void spawnPursuer(Actor pursuer) {
        if (!pursuer.active) {
            // A pursuer spawns only when free, so an active one is never moved.
            pursuer.place(-3000, nearestLane(GameCanvas.player.lateral));
            pursuer.speed = GameCanvas.player.speed;
            // Pursuers show no row, so hurt wears down this field.
            pursuer.health = 100;
        }
    }

    /** A free rival car takes the live row nearest the player, 2 segments behind to 8 ahead. */
    private void bind() {
        int best = -1;
        // Starting bestGap at 8000 with a strict < admits only rows less than 8 segments away, and
        // on a tie the earlier row wins. Rows at -1500 and +1000 give +1000.
        int bestGap = 8000;
        for (int r = 0; r < GameCanvas.rivalRowCount; r++) {
            int rowGap = rivalRows[r][2] - GameCanvas.player.progress;
            if (rivalRows[r][4] > 0 && !bound(r) && rowGap >= -2000
                    && Math.abs(rowGap) < Math.abs(bestGap)) {
                best = r;
                bestGap = rowGap;
            }
        }
        if (best >= 0) {
            rivalRow = best;
            // A row that is bound again leaves the passed state.
            if (rivalRows[best][6] == -2) {
                rivalRows[best][6] = -1;
            }
            // The lane comes from the row number: row 4 with 3 lanes drives in lane 1.
            place(bestGap, best % GameCanvas.laneCount);
            speed = cruise();
        }
    }

    /** Rows no car shows drive on at their speed; one behind the player is marked passed (-2). */
    private static void advanceRows(int dt) {
        int playerProgress = GameCanvas.player.progress;
        for (int r = 0; r < GameCanvas.rivalRowCount; r++) {
            int[] row = rivalRows[r];
            if (row[4] > 0 && !bound(r)) {
                // Every unseen row goes at its factor of the top speed of cars[0], not of its own
                // car. Top 10667 with factor 230 gives 9583, which is 187 units over 50 ms.
                row[2] += (GameCanvas.cars[0].speeds[1] * row[0] >> 8) * dt / 2560;
                // The mark follows the position on each step, so a row that gets back past the
                // player is unmarked again.
                if (row[2] < playerProgress) {
                    row[6] = -2;
                } else if (row[6] == -2) {
                    row[6] = -1;
                }
            }
        }
    }

    private static boolean bound(int row) {
        // A row is taken only while an active car shows it; freed cars keep no claim.
        for (int i = 0; i < GameCanvas.cars.length; i++) {
            if (GameCanvas.cars[i].active && GameCanvas.cars[i].rivalRow == row) {
                return true;
            }
        }
        return false;
    }

    /** Activates the actor distance units ahead of the player, in a lane. */
    private void place(int distance, int lane) {
        Actor player = GameCanvas.player;
        // Measured from the player's own position, the row's race position becomes the player's
        // progress plus distance.
        moveTo(player.column, player.depth, distance);
        behavior = lane;
        lateral = laneCentre(lane);
        active = true;
        kind = 0;
        timer = 0;
        // With gap 0, the first checkContact cannot count an overtake.
        gap = 0;
        steerFrame = 0;
    }

    /** A rival's speed: its row's share of the top speed. */
    private int cruise() {
        // With no row the factor is 256, the full top speed; factor 192 on a top speed of 10000
        // gives 7500.
        return speeds[1] * (rivalRow >= 0 ? rivalRows[rivalRow][0] : 256) >> 8;
    }

    private void hurt(int damage) {
        if (rivalRow >= 0) {
            // Health never goes below 0, so getHealth <= 0 reads as wrecked.
            rivalRows[rivalRow][4] = Math.max(0, rivalRows[rivalRow][4] - damage);
        } else {
            health = Math.max(0, health - damage);
        }
    }

    private void setSpeed(int v) {
        // speedChange is in displayed units, so a change too small to show is 0 and the HUD skips
        // its repaint.
        speedChange = GameCanvas.toDisplaySpeed(v) - GameCanvas.toDisplaySpeed(speed);
        speed = v;
    }

    /** 2 speed units per ms with neutral handling: 150 km/h in about 5 s. */
    private int accel(int dt) {
        return dt * (256 + (handling[1] >> 8)) >> 7;
    }

    /** 4 speed units per ms with neutral handling. */
    private int brake(int dt) {
        return dt * (256 + (handling[0] >> 8)) >> 6;
    }

    /** Sideways units per dt, growing with speed: 1.3 per ms at 150 km/h with neutral handling. */
    private int steer(int dt) {
        return dt * speed * (256 + (handling[2] >> 8)) >> 21;
    }

    private int width() {
        // Track objects have no stats and take their size from their frame.
        return stats != null ? stats[5] : objectSize();
    }

    private int length() {
        return stats != null ? stats[6] : objectSize();
    }

    /** A track object is as wide on the road as its frame at full size. */
    private int objectSize() {
        // Example: a 40-pixel frame with size 256 gives 20.
        return GameCanvas.frameWidths[frameSet][0] * GameCanvas.objectSizes[frameSet - 5] / 512;
    }

    /** Projects the actor with view slot seg's road data; false when too close to the camera. */
    private boolean project(int seg) {
        // This interpolates linearly inside the segment: depth 500 lies halfway between this
        // slot's road point and the next one.
        int z = GameCanvas.segmentZ[seg] + GameCanvas.segmentDeltaZ[seg] * depth / 1000;
        // Points nearer than z 100 are not drawn, which also keeps the divisions below away from
        // 0.
        if (z < 100) {
            return false;
        }
        int x = GameCanvas.segmentX[seg] + GameCanvas.segmentDeltaX[seg] * depth / 1000 + lateral;
        int y = GameCanvas.segmentY[seg] + GameCanvas.segmentDeltaY[seg] * depth / 1000;
        // x 0 lands on column 64, and y grows upward from horizonY; both scale by focalLength / z.
        screenX = 64 + x * GameCanvas.focalLength / z;
        screenY = GameCanvas.horizonY - y * GameCanvas.focalLength / z;
        screenZ = z;
        return true;
    }

    /**
     * Draws slots[0] at the projected point: on a car sheet animation 7 straight, 6 turning
     * (mirrored to the right) and 30 wrecked; the second pursuer plays animation 0.
     */
    private void drawBody() {
        SpriteAnimation body = slots[0];
        int anim = type == 5 ? 0 : type != 0 && getHealth() <= 0 ? 30 : steerFrame == 0 ? 7 : 6;
        // A running animation with the same id keeps playing; it restarts only when unset,
        // finished or changed.
        if (body.endFrame == 0 || body.finished || body.animId != anim) {
            body.play(anim);
        }
        // Turning right draws the turning frame mirrored.
        body.unmirrored = steerFrame != 2;
        body.draw(screenX, screenY);
    }

    private static int laneCentre(int lane) {
        // Example: firstLaneOffset -600 and laneWidth 600 put lane 2 at 600.
        return GameCanvas.firstLaneOffset + lane * GameCanvas.laneWidth;
    }

    private static int nearestLane(int x) {
        int width = GameCanvas.laneWidth;
        // Adding half a lane rounds to the nearest centre: with the values above, x 400 gives (400
        // + 600 + 300) / 600 = 2. Results outside the lanes are clamped to the first or last lane.
        int lane = (x - GameCanvas.firstLaneOffset + width / 2) / width;
        return Math.max(0, Math.min(GameCanvas.laneCount - 1, lane));
    }

    private static boolean raceOver() {
        // The race ends when the laps are run, or in mode 3 when the chase is over.
        return GameCanvas.currentLap > GameCanvas.lapCount
                || GameCanvas.raceSetup[2] == 3 && GameCanvas.isChaseOver();
    }

    /** Wraps a distance along the track into -segmentCount*500 .. segmentCount*500. */
    private static int wrap(int d) {
        int half = GameCanvas.segmentCount * 500;
        // The result lies above -half and at most half: with 120 segments, 60000 stays as it is
        // and -60000 becomes 60000.
        if (d > half) {
            return d - 2 * half;
        }
        if (d <= -half) {
            return d + 2 * half;
        }
        return d;
    }
}
