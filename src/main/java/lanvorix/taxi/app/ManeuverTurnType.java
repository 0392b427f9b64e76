/*
 * Maps each numeric maneuver turn code to a direction icon and a list of spoken sounds. Each
 * constant passes its code, drawable resource and sounds to the constructor, which stores them
 * through the setters. getManByType finds a constant by code with a linear scan.
 */
package lanvorix.taxi.app;

import sounds.Sounds;

public enum ManeuverTurnType
{
    /**
     * Codes 0 to 18 follow declaration order, so each code equals ordinal(); getManByType still
     * matches on the stored type field.
     */
    STRAIGHT(0, R.drawable.straight, new Sounds[]{Sounds.STRAIGHT}),
    SLIGHT_RIGHT(1, R.drawable.slight_right, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    RIGHT(2, R.drawable.right, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    SHARP_RIGHT(3, R.drawable.sharp_right, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    /**
     * REVERSE has no sounds, so getSounds returns null for it.
     */
    REVERSE(4, R.drawable.reverse, null),
    SHARP_LEFT(5, R.drawable.sharp_left, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    LEFT(6, R.drawable.left, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    SLIGHT_LEFT(7, R.drawable.slight_left, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    RIGHT_U_TURN(8, R.drawable.right_u_turn, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    LEFT_U_TURN(9, R.drawable.left_u_turn, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    RIGHT_MERGE(10, R.drawable.left_merge, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    LEFT_MERGE(11, R.drawable.right_merge, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    RIGHT_ON_RAMP(12, R.drawable.right_on_ramp, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    LEFT_ON_RAMP(13, R.drawable.left_on_ramp, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    RIGHT_OFF_RAMP(14, R.drawable.right_off_ramp, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    LEFT_OFF_RAMP(15, R.drawable.left_off_ramp, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    RIGHT_FORK(16, R.drawable.right_fork, new Sounds[]{Sounds.TURN,Sounds.RIGHT}),
    LEFT_FORK(17, R.drawable.left_fork, new Sounds[]{Sounds.TURN,Sounds.LEFT}),
    STRAIGHT_FORK(18, R.drawable.straight_fork, new Sounds[]{Sounds.TURN,Sounds.RIGHT});

    private int type;
    private int drawable;
    /**
     * The setters are public, and enum constants are single shared instances, so a change made
     * through a setter is seen everywhere the constant is used.
     */
    private Sounds[] sounds;
    
    private ManeuverTurnType(int value, int drawable,Sounds[] sounds)
    {
        setType(value);
        setDrawable(drawable);
        setSounds(sounds);
    }

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}
	
	
	public Sounds[] getSounds() {
		return sounds;
	}

	public void setSounds(Sounds[] sounds) {
		this.sounds = sounds;
	}

	/**
	 * Returns null for a code with no constant, such as 19 or -1, so callers must check the
	 * result.
	 */
	public static ManeuverTurnType getManByType(int type){
    	ManeuverTurnType man = null;
    	for(int i=0;i<ManeuverTurnType.values().length;i++){
    		man = ManeuverTurnType.values()[i];
    		if(type==man.getType()){
    			break;
    		}    
    		man = null;
    	}
    	return man;
    }
}
