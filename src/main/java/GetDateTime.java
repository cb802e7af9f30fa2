import java.text.SimpleDateFormat;
import java.util.Date;

// Date and time stamp for console messages: two words, date then time
public class GetDateTime {
	/**
	 * 24-hour, zero-padded fields, so stamps sort as text.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public String getDateTime() {
		return dateFormat.format(new Date());
	}
}
