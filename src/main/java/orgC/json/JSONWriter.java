package orgC.json;

import java.io.IOException;
import java.io.Writer;

/**
 * JSONWriter appends one JSON text to a Writer, with array/endArray, object/endObject, key and
 * value; it adds the commas and colons itself. Its mode tells where the text stands:
 * 'i' nothing written yet, 'a' inside an array, 'k' inside an object waiting for a key,
 * 'o' inside an object waiting for the value of the key just written, 'd' done (the outermost
 * array or object is closed). A call that does not fit the mode throws IllegalStateException.
 */
public class JSONWriter {

	/** Where the text stands; see the class comment. */
	protected char mode;

	/** The text is appended here. */
	protected Writer writer;

	/** The modes of the enclosing arrays and objects, innermost last. */
	private final StringBuilder stack = new StringBuilder();

	/** Whether the current array or object already holds a member, so the next one needs a comma. */
	private boolean comma;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
		this.comma = false;
	}

	public JSONWriter array() {
		return open('a', '[');
	}

	public JSONWriter endArray() {
		return close('a', ']');
	}

	public JSONWriter object() {
		return open('k', '{');
	}

	public JSONWriter endObject() {
		return close('k', '}');
	}

	public JSONWriter key(String name) {
		if (name == null) {
			throw new IllegalStateException("Null key.");
		}
		if (this.mode != 'k') {
			throw new IllegalStateException("Misplaced key.");
		}
		// The comma goes before the key; the previous member's value set comma.
		write((this.comma ? "," : "") + quote(name) + ":");
		this.mode = 'o';
		return this;
	}

	public JSONWriter value(boolean b) {
		return append(b ? "true" : "false");
	}

	public JSONWriter value(double d) {
		// Boxed, so value(Object) rejects non-finite numbers and drops a trailing ".0".
		return value(Double.valueOf(d));
	}

	public JSONWriter value(long l) {
		return append(Long.toString(l));
	}

	/**
	 * A null gives null, a Number or Boolean its plain form, a JSONString its own text, and any
	 * other object its toString() quoted.
	 */
	public JSONWriter value(Object o) {
		if (o == null) {
			return append("null");
		}
		// 3.0 gives "3" and 2.5 gives "2.5". 1.0E10 keeps its form, since it does not end in ".0".
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isInfinite(d) || Double.isNaN(d)) {
				throw new IllegalStateException("JSON does not allow non-finite numbers.");
			}
			String s = o.toString();
			return append(s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
		}
		if (o instanceof Number || o instanceof Boolean) {
			return append(o.toString());
		}
		if (o instanceof JSONString) {
			return append(((JSONString) o).toJSONString());
		}
		return append(quote(o.toString()));
	}

	private JSONWriter open(char newMode, char c) {
		// Nothing may open in 'k', where a key is due, or in 'd', where the text is complete.
		if (this.mode == 'd' || this.mode == 'k') {
			throw new IllegalStateException("Misplaced " + (newMode == 'a' ? "array." : "object."));
		}
		// In 'o' the comma was already written before the key, so only an array member needs one
		// here.
		String sep = (this.mode == 'a' && this.comma) ? "," : "";
		write(sep + c);
		if (this.mode != 'i') {
			// An 'o' parent is pushed as 'k', because once this member closes the parent waits for
			// its next key.
			this.stack.append(this.mode == 'o' ? 'k' : this.mode);
		}
		this.mode = newMode;
		this.comma = false;
		return this;
	}

	private JSONWriter close(char expected, char c) {
		if (this.mode != expected) {
			throw new IllegalStateException(expected == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
		}
		write(String.valueOf(c));
		// Closing the outermost array or object completes the text, and nothing more may be
		// written.
		if (this.stack.length() == 0) {
			this.mode = 'd';
		} else {
			this.mode = this.stack.charAt(this.stack.length() - 1);
			this.stack.setLength(this.stack.length() - 1);
			// The closed array or object is a member of its parent, so the parent's next member
			// needs a comma.
			this.comma = true;
		}
		return this;
	}

	private JSONWriter append(String s) {
		if (this.mode == 'a') {
			write((this.comma ? "," : "") + s);
		} else if (this.mode == 'o') {
			write(s);
			this.mode = 'k';
		} else {
			throw new IllegalStateException("Value out of sequence.");
		}
		this.comma = true;
		return this;
	}

	private void write(String s) {
		try {
			this.writer.write(s);
		} catch (IOException e) {
			// The IOException is wrapped unchecked, so the chained methods need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < ' ') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

}
