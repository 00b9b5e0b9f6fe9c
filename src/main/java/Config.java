/**
 * Game constants. Speeds are fixed-point (x256) pixels per second, applied as
 * pos += Engine.mul(vel, dt) with dt about 17 for a 66 ms tick. Accelerations and gravities are
 * added to the velocity once per tick. A step above about 180 px/s moves more than one 12-pixel
 * tile per tick, which the tile snap cannot undo, so every speed that meets tiles stays below it.
 */
interface Config
{
    // Screen: 176 wide; the 156-pixel view lies between two 24-pixel bands.
    int screenWidth = 176;
    /**
     * 204 = 24-pixel top band + 156-pixel view + 24-pixel bottom band.
     */
    int screenHeight = 204;
    int centerX = 88;
    int boxWidth = 176;
    int boxHeight = 204;

    // Activation and culling (px): units wake within activeRange half-views of the view centre;
    // they spawn rangeMarginX - 48 / rangeMarginY - 60 past the screen edges and are culled farther out.
    int halfViewWidth = 88;
    /**
     * Half of the 156-pixel view height, as halfViewWidth is half of the 176-pixel width.
     */
    int halfViewHeight = 78;
    /**
     * These give spawning 64 - 48 = 16 px past the left and right edges, and 72 - 60 = 12 px past
     * the top and bottom.
     */
    int rangeMarginX = 64;
    int rangeMarginY = 72;

    // Camera placement (px from the camera's top-left corner in the view).
    int cameraLeadX = 58;
    int cameraOffsetX = 88;
    int cameraOffsetY = 78;
    /**
     * Half of cameraOffsetY, so the raised camera keeps the target a quarter of the view from the
     * top.
     */
    int cameraRaisedOffsetY = 39;
    int cameraMinDistanceY = 56;
    int cameraMaxDistanceY = 120;

    // Camera speed limits (fixed px/s) and acceleration (added per tick after the multiply by dt).
    int cameraSpeedX = 160 << 8;
    int cameraSpeedY = 192 << 8;
    int simpleCameraSpeedX = 120 << 8;
    int simpleCameraSpeedY = 120 << 8;
    int cameraAcceleration = 32 << 8;

    // Hero on the ground: speeds, and accelerations, decelerations and friction per tick.
    int WALK_SPEED = 72 << 8;
    /**
     * At dt 16 (66 ms), a speed of 72 px/s becomes mul(18432, 16) = 1152, which is 4.5 px per
     * tick.
     */
    int WALK_ACCEL = 24 << 8;
    int WALK_DECEL = 24 << 8;
    int FAST_WALK_SPEED = 108 << 8;
    int FAST_WALK_ACCEL = 36 << 8;
    int SLOPE_SPEED = 48 << 8;
    int PUSH_SPEED = 40 << 8;
    int CRAWL_SPEED = 32 << 8;
    int LADDER_SPEED = 48 << 8;
    int CARRY_SPEED = 40 << 8;
    int SLIDE_SPEED = 96 << 8;
    int SLIDE_THRESHOLD = 16 << 8;
    int FRICTION = 8 << 8;

    // Air (y grows downward): a jump rises 42-55 px against the gravities per tick below; the
    // "strong" jump (jump key held, relaunch, bounce) gets the weakest pull, GRAVITY_STRONG.
    int jumpVelocity = -(160 << 8);
    int GRAVITY = 18 << 8;
    int GRAVITY_LIGHT = 16 << 8;
    int GRAVITY_STRONG = 14 << 8;
    int HANG_GRAVITY = 8 << 8;
    /**
     * At 144 px/s and dt 16, a fall moves 144 * 16 / 256 = 9 px per tick, under one 12-pixel tile.
     */
    int MAX_FALL_SPEED = 144 << 8;
    int AIR_ACCEL = 8 << 8;
    int AIR_DRAG = 4 << 8;
    int AIR_MIN_SPEED = 48 << 8;
    int LIFT_SPEED = -(48 << 8);
    int SINK_SPEED = 16 << 8;
    int upVelocity = -(96 << 8);
    int downVelocity = 32 << 8;
    int fallSpeed = 96 << 8;

    // Partner following the hero; SWAP_MODE < 0 keeps the partner walking after the hero by path.
    int FOLLOW_SPEED = 84 << 8;
    int CATCH_UP_SPEED = 132 << 8;
    int reach = 84 << 8;
    int halfWidth = 24 << 8;
    int SWAP_MODE = -1;

    // Throws: the hero's throw speeds, and the random ranges of thrown projectiles.
    int THROW_SPEED = 144 << 8;
    int THROW_SPEED_HARD = 168 << 8;
    int THROW_SPEED_STEP = 16;
    int THROW_SPEED_X_MIN = 48 << 8;
    int THROW_SPEED_X_MAX = 96 << 8;
    int THROW_SPEED_Y_MIN = 64 << 8;
    int THROW_SPEED_Y_MAX = 128 << 8;

    // Enemies and moving objects, all slower than WALK_SPEED; SPEED_UNIT scales params[9] px/s.
    int RUN_SPEED_DEFAULT = 40 << 8;
    int RUN_SPEED_61 = 48 << 8;
    int RUN_SPEED_26 = 56 << 8;
    int RUN_SPEED_55 = 44 << 8;
    int moveSpeed = 40 << 8;
    int moveRate = 48 << 8;
    int MOVE_SPEED = 48 << 8;
    int DEFAULT_CHASE_SPEED = 48 << 8;
    int SUMMON_SPEED = 48 << 8;
    int CHARGE_SPEED = 64 << 8;
    int RUN_ACCEL = 12 << 8;
    int FALL_ACCEL = 16 << 8;
    int FALL_SPEED_MAX = 144 << 8;
    int DESCENT_SPEED = 96 << 8;
    int PIKE_SPEED_MIN = 64 << 8;
    int PIKE_SPEED_MAX = 112 << 8;
    int VERTICAL_ACCEL = 8 << 8;
    int VERTICAL_MAX_SPEED = 96 << 8;
    int PROJECTILE_GRAVITY = 16 << 8;
    int SPEED_UNIT = 1;

    // Pickups: fly to the hero or to the HUD; VELOCITY_SCALE is ticks per second (1 / dt).
    int PICKUP_SPEED = 160 << 8;
    int HOMING_SPEED = 240 << 8;
    int FLOAT_SPEED = -(24 << 8);
    int COLLECT_TARGET_X = 16;
    int SPAWN_OFFSET_X = 160;
    /**
     * 1000 ms / 66 ms is about 15 ticks per second.
     */
    int VELOCITY_SCALE = 15;

    // Blink and power-up lengths in drawn frames: after a hit, per params[7] unit, and fallback.
    int hitBlinkFrames = 30;
    /**
     * The loop paints once per 66 ms tick, so 15 frames are about one second, hitBlinkFrames about
     * two and defaultPowerUpFrames about ten.
     */
    int powerUpFramesPerUnit = 15;
    int defaultPowerUpFrames = 150;

    // Other: Constants.tileOffset derives from baseOffset.
    int baseOffset = 10;
    int OFFSET_LIMIT = 0;
}
