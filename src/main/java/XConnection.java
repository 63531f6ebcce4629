import javax.microedition.io.Connection;

// The connection GameClient builds for a URL that starts with "sms"; its own URLs never do.
public class XConnection implements Connection {

	public void close() {
	}
}
