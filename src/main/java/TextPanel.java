import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The detail dialog's text area: text wrapped to the width, an optional picture above it, and
// a scrollbar when the content is taller than the box.
public class TextPanel {

	private int x;
	private int y;
	private int width;
	private int height;
	private Font font;
	private Image image;
	Vector lines = new Vector();
	int topLine;

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// Wraps character by character, as Chinese has no spaces; '\n' breaks a line. Three pixels
	// on the right are kept for the scrollbar.
	public void setContent(String text, Font font, Image image) {
		this.font = font;
		this.image = image;
		lines.removeAllElements();
		topLine = 0;
		String line = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line);
				line = "";
			} else if (font.stringWidth(line + c) > width - 4 && line.length() > 0) {
				lines.addElement(line);
				line = "" + c;
			} else {
				line += c;
			}
		}
		lines.addElement(line);
	}

	int imageHeight() {
		return image == null ? 0 : image.getHeight() + 2;
	}

	// The last top line that still fills the box, or 0 when everything fits.
	int maxTopLine() {
		int lineHeight = font.getHeight();
		int overflow = imageHeight() + lines.size() * lineHeight - height;
		return overflow <= 0 ? 0 : (overflow + lineHeight - 1) / lineHeight;
	}

	public void draw(Graphics g, int[] textColor, int[] barColor) {
		int lineHeight = font.getHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		int top = y - topLine * lineHeight;
		if (image != null) {
			g.drawImage(image, x, top, 0);
		}
		g.setFont(font);
		g.setColor(textColor[0], textColor[1], textColor[2]);
		for (int i = 0; i < lines.size(); i++) {
			int lineY = top + imageHeight() + i * lineHeight;
			if (lineY + lineHeight > y && lineY < y + height) {
				g.drawString((String) lines.elementAt(i), x, lineY, 0);
			}
		}
		int maxTop = maxTopLine();
		if (maxTop > 0) {
			int thumb = height / (maxTop + 1);
			g.setColor(barColor[0], barColor[1], barColor[2]);
			g.fillRect(x + width - 3, y + topLine * thumb, 3, thumb);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void handleKey(int code) {
		if ((code == 1 || code == Canvas.KEY_NUM2) && topLine > 0) {
			topLine--;
		} else if ((code == 2 || code == Canvas.KEY_NUM8)
				&& topLine < maxTopLine()) {
			topLine++;
		}
	}
}
