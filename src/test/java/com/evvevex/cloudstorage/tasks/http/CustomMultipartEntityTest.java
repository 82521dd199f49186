/*
 * Writes a 10000-byte file through CustomMultipartEntity into memory, then checks the multipart
 * body and the reports sent to its progress listener. The listener should receive running totals
 * of bytes written, each higher than the one before and the last equal to the full body length.
 */
package com.evvevex.cloudstorage.tasks.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.entity.mime.content.FileBody;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomMultipartEntityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bodyHoldsTheFilePartAndProgressCountsEveryByteWritten() throws Exception {
		File file = tmp.newFile("song.mp3");
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			// Letters a to z repeat, so every byte maps to one ISO-8859-1 char and the file
			// content can be searched for in the body text.
			data[i] = (byte) ('a' + i % 26);
		}
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data);
		fos.close();

		final List<Long> reports = new ArrayList<Long>();
		CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				reports.add(num);
			}
		});
		entity.addPart("data", new FileBody(file));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// ISO-8859-1 maps each byte to a single char, so the file bytes appear unchanged in the
		// string.
		String body = out.toString("ISO-8859-1");

		assertTrue(entity.getContentType().getValue().startsWith("multipart/form-data; boundary="));
		assertTrue(body.contains("Content-Disposition: form-data; name=\"data\"; filename=\"song.mp3\""));
		assertTrue(body.contains(new String(data, "ISO-8859-1")));
		// Reports grow with each write and the last one is the whole body.
		for (int i = 1; i < reports.size(); i++) {
			assertTrue(reports.get(i) > reports.get(i - 1));
		}
		assertEquals(out.size(), (long) reports.get(reports.size() - 1));
		// The length the entity declares must equal what writeTo actually produced.
		assertEquals(entity.getContentLength(), out.size());
	}
}
