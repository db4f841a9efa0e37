package sample;

/**
 * A class to rename a method of.
 */
public class Sample
{
	/**
	 * greet reads this field.
	 */
	private final String name = "world";

	/** Says hello. */
	public String greet()
	{
		return "Hello, " + name;
	}
}
