/*
 * Checks that JSONStringer writes strict JSON, with escaped strings, a long with no decimal point,
 * and null, empty arrays and empty objects written as such. toString gives null while an array or
 * object is still open, or when nothing was begun.
 */
package orgC.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JSONStringerTest {

	@Test
	public void nestedObjectsAndArraysGiveStrictJson() {
		String json = new JSONStringer().object()
			.key("paese").value("Francia \"FRA\"\n")
			.key("tappe").array()
				.object().key("giorni").value(5L).key("attiva").value(true).endObject()
				.value(2.5).value((Object) null).array().endArray()
			.endArray()
			.key("altro").object().endObject()
			.endObject().toString();
		assertEquals("{\"paese\":\"Francia \\\"FRA\\\"\\n\",\"tappe\":[{\"giorni\":5,\"attiva\":true},2.5,null,[]],\"altro\":{}}", json);
	}

	@Test
	public void unbalancedTextGivesNull() {
		assertNull(new JSONStringer().array().value("a").toString());
		assertNull(new JSONStringer().object().key("a").toString());
		assertNull(new JSONStringer().toString());
	}
}
