/**
 * Declares tileOffset, a constant ten below Config.baseOffset.
 */
interface Constants
{
	public static final int tileOffset  = Config.baseOffset - 10;

}
