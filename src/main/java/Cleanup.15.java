/**
 * A unit of the level (player, enemies, projectiles) together with the
 * level state the units share.
 */
final class Cleanup implements Config{
    
    private static int[] transitions = {
        1, 101,
        2, 100,
        8, 102,
        11, 102,
        3, 150,
        29, 50,
        27, 102,
        35, 150,
        38, 150,
        41, 102
    };
    /** Current state of the unit */
    private int state;
    public int[]stats;
    private static boolean paused;
    private static boolean muted;
    private static boolean debugView=false;
    private static boolean active3;
    /** Direction the unit faces */
    private int facing;
    public static long lastActionTime;
    private static int[][]history=new int[100][5];
    private static int[] damageTable={0, 0, 78, 78, 94, 0, 0, 0, 0};
    private static int[] animFrames={0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
    /** Viewport position */
    static int cameraX, cameraY;
    static Cleanup activeUnit;
    private static Cleanup currentTemplate;
    /* next unit in the list */
    Cleanup nextUnit;
    static Cleanup firstUnit;
    int kind;
    /** position of the sprite in pixels */
    int posX2, posY2;
    int animFrame;
    short[] params;
    private int actionTimer;
    private long timer;
    private int attackCharge;
    AnimationPlayer animator;
    public static Cleanup focusCreature, altTemplate;
    static Cleanup player;
    public static int ammo2, bonusA;
    public static int bonusB, exitX, bombs, ammoLeft;
    public static int keysFound;
    /** Unit spawned by this one (may be null) */
    public Cleanup linkedUnit;
    private static int[] animCodes={-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    public int[]bounds;
    private int[]hitBox;
    private int[]attackBox;
    private int[]boundsTemp;
    /** Offset box used to build the facing-dependent test box */
    private static int[]scratch=new int[4];
    public static short lastKey;
    public static short[] buffer2=new short[400];
    
    private void resolveCollisions(){
        boolean wasHit = false;
        int temp1[] = new int[4];
        // test box placed according to the facing direction
        if(!hasFlag(1)){
            temp1[0] = scratch[0];
        }
        else {
            // Mirrors the offset box around posX2. For example, scratch {4,0,10,8} gives -14 here,
            // so the box spans -14..-4 instead of 4..14.
            temp1[0] = -scratch[2]-scratch[0];
        }
        temp1[1] = scratch[1];
        temp1[2] = scratch[2];
        temp1[3] = scratch[3];
        temp1[0]+=posX2;
        temp1[1]+=posY2;
        temp1[2]+=temp1[0];
        temp1[3]+=temp1[1];
        for(Cleanup c = firstUnit; c!=null; c=c.nextUnit){
            if(c.hasFlag(4096) || c.hasFlag(256)){
                if (c.kind == 6 ||
                    c.kind == 34 && c.state != 1021
                ){
                    if (c.isPastTarget(player) || isFacing(player)){
                        // A box whose offset width is zero never tests against any unit.
                        if (temp1[0]==temp1[2])
                            continue;
                        if(rectsOverlap(temp1, c.bounds)){
                            wasHit = true;
                            break;
                        }
                    }
                }
            }
        }
        // The opposite side is checked only when the facing side hit nothing. A hit there flips
        // the running direction and ends the method.
        if(!wasHit) {
            // same test with the box on the other side
            if(hasFlag(1)){
                temp1[0] = scratch[0];
            } else {
                temp1[0] = -scratch[2]-scratch[0];
            }
            temp1[1] = scratch[1];
            temp1[2] = scratch[2];
            temp1[3] = scratch[3];
            temp1[0]+=posX2;
            temp1[1]+=posY2;
            temp1[2]+=temp1[0];
            temp1[3]+=temp1[1];
            for(Cleanup c = firstUnit; c!=null; c=c.nextUnit){
                if (wasHit) break;
                if (c.hasFlag(4096) || c.hasFlag(256)){
                    if (c.kind == 6 ||
                        c.kind == 34 && c.state != 1021
                    ){
                        if ((!c.isPastTarget(player) ||
                             !isFacing(player))){
                            if (temp1[0]==temp1[2])
                                continue;
                            if (rectsOverlap(temp1, c.bounds)){
                                setRunning(!hasFlag(1));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Return whether overlapping regions exists.
     */
    private static boolean rectsOverlap(int[]a, int[]b){
        if (a==null || b == null) return false;
        boolean sav = false;
        try{
            // Boxes are {left, top, right, bottom}. The comparisons are strict, so boxes that only
            // share an edge still overlap.
            if(+a[0] > +b[2]) { sav = false; return sav; }
            if(+a[2] < +b[0]) { sav = false; return sav; }
            if(+a[1] > +b[3]) { sav = false; return sav; }
            if(+a[3] < +b[1]) { sav = false; return sav; }
            // Only a box that is a single point is rejected. A box with zero width but some height
            // can still overlap.
            if(a[0] == a[2] && a[1] == a[3]) { sav = false; return sav; } // area of A == 0
            if(b[0] == b[2] && b[1] == b[3]) { sav = false; return sav; } // area of B == 0
            sav = true;
        }
        catch(Exception e){
            e.printStackTrace();
            sav = false;
        }
        return sav;
    }
    
    /** Whether the point lies inside the rectangle, edges included */
    private static boolean pointInRect(int x, int y, int[] rect){
        // Edges count as inside, and a null rectangle contains no point.
        if (rect==null) return false;
        if (x<rect[0]) return false;
        if (x>rect[2]) return false;
        if (y<rect[1]) return false;
        if (y>rect[3]) return false;
        return true;
    }
    
    static boolean overlapsCamera(int[] bounds){
        if (bounds==null) return false;
        int[] camBounds = new int[4];
        camBounds[0]=cameraX;
        camBounds[1]=cameraY;
        // The viewport box starts at the camera position and extends boxWidth by boxHeight.
        camBounds[2]=camBounds[0]+boxWidth;
        camBounds[3]=camBounds[1]+boxHeight;
        return (rectsOverlap(camBounds, bounds));
    }
    
    /**
     * Whether the segment given by rect1 crosses one of the edges of rect2.
     */
    private static boolean crossesEdge(int[]rect1, int[]rect2){
        // Tests the segment (rect1[0],rect1[1])-(rect1[2],rect1[3]) against the left, right, top
        // and bottom edges in turn. A segment lying fully inside rect2 crosses none.
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[0], rect2[3]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[2], rect2[1], rect2[2], rect2[3]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[1]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[3], rect2[2], rect2[3]) == 1)
            return true;
        return false;
    }
    
    /** Approximate combination of two values without a square root */
    private static int combineHeights(int id1, int id2){
        int a = Engine.heightOf(id1);
        int b = Engine.heightOf(id2);
        int c = Math.min(a,b);
        // The result is max + min - min/2 - min/4 + min/16, about max + 5/16 of min, with each
        // shift truncating. For example, 10 and 4 give 14-2-1+0 = 11.
        int d = a+b-(c>>1)-(c>>2)+((int)(c>>4));
        return d;
    }
    
    public static int signum(int number){
        if(number==0) return 0;
        if(number<0) return -1;
        return 1;
    }
    
    /**
     * Marks the save data and starts the game with it.
     */
    public static void loadLevelData(){
        // Writes -1 at offset 27 of the save data before the game starts with it.
        GameScreen.writeValue(GameScreen.saveData, 27, -1);
        Engine.startGame("Asterix", GameScreen.saveData);
    }
    
    public static void applyLevelParams(){
        // restore the player and the shared values from the save data
        if(GameScreen.readSmall(GameScreen.saveData, 9)==2){
            currentTemplate=altTemplate;
            player=altTemplate;
            player.kind = GameScreen.readSmall(GameScreen.saveData, 9);
            player.savedValue = GameScreen.readLarge(GameScreen.saveData, 10);
            player.savedExtra = GameScreen.readLarge(GameScreen.saveData, 14);
            ammo2 = GameScreen.readSmall(GameScreen.saveData, 18);
            bonusA = GameScreen.readValue(GameScreen.saveData, 21);
            bonusB = GameScreen.readValue(GameScreen.saveData, 23);
            exitX = GameScreen.readValue(GameScreen.saveData, 25);
            keysFound = GameScreen.readSmall(GameScreen.saveData, 28);
            bombs = GameScreen.readSmall(GameScreen.saveData, 29);
            ammoLeft = GameScreen.readSmall(GameScreen.saveData, 30);
            player.posX = GameScreen.readLarge(GameScreen.saveData, 32);
            player.posY = GameScreen.readLarge(GameScreen.saveData, 36);
            player.facing = GameScreen.readSmall(GameScreen.saveData, 40);
            lastKey = GameScreen.readValue(GameScreen.saveData, 41);
            for(int i=0; i<400; i++){
                    // Entries are spaced two apart from offset 43, so the 400 values start at
                    // offsets 43..841.
                    buffer2[i]=GameScreen.readValue(GameScreen.saveData, 43+(i<<1));
            }
        }
        else{
            currentTemplate=focusCreature;
            player=focusCreature;
            player.kind = GameScreen.readSmall(GameScreen.saveData, 9);
            player.savedValue = GameScreen.readLarge(GameScreen.saveData, 10);
            player.savedExtra = GameScreen.readLarge(GameScreen.saveData, 14);
            ammo2 = GameScreen.readSmall(GameScreen.saveData, 18);
            bonusA = GameScreen.readValue(GameScreen.saveData, 21);
            bonusB = GameScreen.readValue(GameScreen.saveData, 23);
            exitX = GameScreen.readValue(GameScreen.saveData, 25);
            keysFound = GameScreen.readSmall(GameScreen.saveData, 28);
            bombs = GameScreen.readSmall(GameScreen.saveData, 29);
            ammoLeft = GameScreen.readSmall(GameScreen.saveData, 30);
            player.posX = GameScreen.readLarge(GameScreen.saveData, 32);
            player.posY = GameScreen.readLarge(GameScreen.saveData, 36);
            player.facing = GameScreen.readSmall(GameScreen.saveData, 40);
            lastKey = GameScreen.readValue(GameScreen.saveData, 41);
            for(int i=0; i<400; i++){
                    buffer2[i]=GameScreen.readValue(GameScreen.saveData, 43+(i<<1));
            }
        }
        // Pixel position and bounds are derived after either branch, so collision tests use the
        // restored position.
        player.posX2 = Engine.toPixels(player.posX);
        player.posY2 = Engine.toPixels(player.posY);
        player.updateBounds();
    }
    
    private void updateState2(){
        if((state==1036)
                || params[12]==0
                || params[12]==1
        ){
            if (state!=1036)
                updateHolding();
            switch (state){
                case 1034:case 1041:
                    if (rectsOverlap(bounds, player.bounds) || rectsOverlap(bounds, player.attackBox)){
                        // In these states the unit reacts to the player's body or the player's
                        // attack box.
                        transitionState(0, (state==1035)?1043:1044, 0);
                        actionTimer=100;
                        return;
                    }
                break;
                case 1035:case 1042:
                    if(rectsOverlap(bounds, player.bounds)){
                        // State 1035 moves to 1043 and state 1042 moves to 1044.
                        transitionState(0, (state==1035)?1043:1044, 0);
                        actionTimer=100;
                        return;
                    }
                break;
                case 1036:
                    // released once it leaves the visible area
                    if (posY2-cameraY<boxHeight && posY2-cameraY>-48){
                        if (posX2-cameraX<boxWidth && posX2-cameraX>-12){
                        } else {
                            release(true);
                        }
                    } else {
                        release(true);
                    }
                break;
                case 1043:
                case 1044:
                    // For charge 5..9 the timer rises 25 per frame, then falls 25 per frame.
                    // Starting at 100 it peaks at 225 and is back to 100 at charge 14. From then
                    // on the floor keeps it at 100, so the frame is set and the list resorted on
                    // every later frame.
                    if (attackCharge>=5){
                        if (attackCharge<10){
                            actionTimer+=25;
                        }
                        else{
                            actionTimer-=25;
                            if (actionTimer<=100){
                                animFrame=98;
                                resortList(this);
                            }
                        }
                    }
                    if(actionTimer<100){
                        actionTimer=100;
                    }
                    attackCharge++;
                break;
            }
            return;
        }
        if(params[12]==2){
            params[11]=0;
            decideAction();
            // Set again after decideAction, so the unit stays in mode 2 whatever decideAction
            // leaves in params[12].
            params[12]=2;
            return;
        }
        switch(state){
        case 1000:
            if (countDownTimer()){
                setStateKey(393216, 1038);
                sendCommand(18, facing, 2);
            }
        break;
        case 1038:
            // spawn the projectile once the attack box is set
            if (attackBox[0]!=attackBox[2] && linkedUnit==null){
                linkedUnit=makeUnit(61, 24, attackBox[0], attackBox[1], 0,0,13);
                linkedUnit.facing=this.facing;
                linkedUnit.state=1039;
                linkedUnit.params[12]=3;
            }
            if(isAnimationDone()){
                // Only the link is dropped; the projectile keeps running on its own. The countdown
                // restarts from params[8].
                linkedUnit=null;
                setStateKey(393216, 1000);
                sendCommand(0, facing, 2);
                timer = params[8];
            }
        break;
        case 1039:
            // move along the facing direction
            if (facing==0 || facing==1)
                setVelocityX(0);
            else
                setVelocityX(facing==2?-moveSpeed:moveSpeed);
            // Facing 0 moves up (negative Y), 1 down, 2 left, any other value right.
            if (facing==0 || facing==1)
                setVelocityY(facing==0?-moveSpeed:moveSpeed);
            else
                setVelocityY(0);
            if (tryPush(player)){
                setStateKey(393216, 1040);
                playAnimation(25, 2);
            }
        break;
        case 1040:
            stop();
            if (isAnimationDone()){
                this.release(true);
            }
        break;
        }
        // Operator precedence makes this (left+right)>>1, the centre of the player's hit box. The
        // test runs after the switch for every state, so reaching the centre switches the unit to
        // mode 2 and back to state 1000.
        if(pointInRect(player.hitBox[0]+player.hitBox[2]>>1,player.hitBox[1]+player.hitBox[3]>>1,boundsTemp)){
            params[12]=2;
            setStateKey(393216, 1000);
            sendCommand(0, facing, 2);
        }
    }
}
