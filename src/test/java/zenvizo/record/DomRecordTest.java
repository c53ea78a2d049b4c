package zenvizo.record;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Serialization;

/**
 * DOM records as they travel between client and server: serialized and read back.
 */
public class DomRecordTest {

	/** A child added as a record stays a record when it is still empty. */
	@Test
	public void emptyChildRecordStaysARecord() throws Exception {
		DomIndexedRecord order = DelegateRec.createIndexedRecord();
		order.addRecord("items");
		DomIndexedRecord copy = (DomIndexedRecord)Serialization.getBufferedObject(Serialization.getByteBuffer(order));
		assertTrue(copy.get(0) instanceof DomRecord);
	}
}
