package sun;

/**
   Exception for errors in the sunset/sunrise calculation.
 */
public class SunsetSunriseException extends Exception 
{
	/**
	 * Declared explicitly because the class is Serializable through Exception.
	 */
	private static final long serialVersionUID = 1L;

	public SunsetSunriseException(String error)
   {
	    // The text is kept as the exception message.
	    super(error);
   }
}
