/*
 * Names each sound clip the app plays and ties it to a raw resource id. SoundManager loads every
 * constant when it is created and plays them by getId. Callers use the constant names, not the
 * resource names.
 */
package sounds;

import lanvorix.taxi.app.R;

public enum Sounds {
	
	TAXI_1(R.raw.taxi_1),
	TAXI_2(R.raw.taxi_2),
	TAXI_3(R.raw.taxi_3),
	TAXI_4(R.raw.taxi_4),
	TAXI_5(R.raw.taxi_5),
	TAXI_6(R.raw.taxi_6),
	TAXI_7(R.raw.taxi_7),
	TAXI_8(R.raw.taxi_8),
	TAXI_9(R.raw.taxi_9),
	TAXI_10(R.raw.taxi_10),
	TAXI_11(R.raw.taxi_11),
	TAXI_12(R.raw.taxi_12),
	TAXI_13(R.raw.taxi_13),
	TAXI_14(R.raw.taxi_14),
	TAXI_15(R.raw.taxi_15),
	TAXI_16(R.raw.taxi_16),
	TAXI_17(R.raw.taxi_17),
	TAXI_18(R.raw.taxi_18),
	TAXI_19(R.raw.taxi_19),
	TAXI_20(R.raw.taxi_20),
	TAXI_21(R.raw.taxi_21),
	TAXI_22(R.raw.taxi_22),
	TAXI_23(R.raw.taxi_23),
	TAXI_24(R.raw.taxi_24),
	TAXI_25(R.raw.taxi_25),
	
	TURN_LEFT(R.raw.taxi_turnleft),
	TURN_RIGHT(R.raw.taxi_turnright),
	
	TURN(R.raw.gr_m_19),
	LEFT(R.raw.gr_m_22),
	RIGHT(R.raw.gr_m_24),
	STRAIGHT(R.raw.gr_m_10),
	ARRIVE(R.raw.gr_m_32),
	NO_GPS(R.raw.gr_m_38),
	
	IN_50_M(R.raw.gr_m_01),
	IN_100_M(R.raw.gr_m_02),
	IN_200_M(R.raw.gr_m_03),
	IN_500_M(R.raw.gr_m_04),
	IN_1500_M(R.raw.gr_m_05),
	IN_1000_M(R.raw.gr_m_06),
	IN_2000_M(R.raw.gr_m_07),
	IN_3000_M(R.raw.gr_m_08),
	
	NAV_START(R.raw.gr_m_36),
	
	CLICK(R.raw.beep_26),
	
	COUNTDOWN_BEEP(R.raw.beep),
	COUNTDOWN_HIGHBEEP(R.raw.beep_high),
	COUNTDOWN_LONGBEEP(R.raw.beep_long),
	COUNTDOWN_BEEP_24_0(R.raw.beep_24_1),
	COUNTDOWN_BEEP_24_1(R.raw.beep_24_2);
	
	
	private int id;

	private Sounds(int id){
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Changes the resource for this shared constant everywhere. SoundManager preloads only the ids
	 * present when it is created, and loads any other id the first time it is played.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
}
