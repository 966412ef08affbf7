package storage;

// boolean is not allowed as object; by using this class as reference, we can modify the data behind it in one shot

public class OBoolean {

	/**
	 * Public field so holders of the same reference see changes at once.
	 */
	public boolean value;

	public OBoolean(boolean v) {
		value = v;
	}
}
