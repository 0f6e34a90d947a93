/*
 * Collects a response body chunk by chunk in memory and exposes the full bytes once the response
 * completes.
 */
package com.pelvaro.vpn.config;

import net.http.ResponseSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ConfigByteSink extends ResponseSink {
	ByteBuffer buffer = null;
	ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Override
	public void writeChunk(byte[] buffer, int chunkSize) {
		this.output.write(buffer, 0, chunkSize);
	}

	@Override
	public void complete() {
		buffer = ByteBuffer.wrap(output.toByteArray());
		try {
			output.close();
		} catch(IOException e) {
		}
	}

	/**
	 * Usable only after complete() has run; before that buffer is still null.
	 */
	public byte[] getBytes() {
		 return buffer.array();
	}
}
