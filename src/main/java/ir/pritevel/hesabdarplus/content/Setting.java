package ir.pritevel.hesabdarplus.content;

/**
 * A setting's name and value as it is written to the settings file.
 */
public class Setting {
	public String name;
	public String value;
}
