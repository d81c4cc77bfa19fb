/*
 * Sends one multipart/form-data POST over HttpURLConnection in three steps that must run in order.
 * openConnection prepares the request and opens the output stream, and addItem writes one file
 * part per call, with the final part marked isLast. postAndGetResponse then reads the reply and
 * disconnects. The connection, the output stream and the delimiter strings live in fields shared
 * by these steps, so one instance serves one request. openConnection and addItem report failure by
 * returning 1 instead of 0.
 */
package com.minedor.susugo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Random;

public class HttpPost {
	static final String CRLF = "\r\n";
	static final String CRLFCRLF = "\r\n\r\n";
	private int connectTimeout = 10 * 1000;
	private int readTimeout = 10 * 1000;

	private String BOUNDARY = null;
	private String dataStart = null;
	private String dataLine = null;
	private String dataEnd = null;

	private HttpURLConnection httpConn = null;

	private OutputStream os = null;

	private InputStream in = null;

	/**
	 * Demo that uploads the same local file twice, as two parts of one request, and prints the
	 * reply.
	 */
	public static void main(String[] args) throws Exception {
		HttpPost post = new HttpPost();
		String path = "d:\\logon.gif";

		InputStream is = new FileInputStream(new File(path));
		InputStream is2 = new FileInputStream(new File(path));

		String destUrl = "http://localhost:18080/fileServer/put";

		String fileName = "cheer.gif";
		String contentType = "image/gif";

		post.openConnection(destUrl);
		post.addItem(fileName, contentType, is, false);
		post.addItem(fileName, contentType, is2, true);
		String reply = post.postAndGetResponse();
		System.out.println(reply);
	}

	public int openConnection(String destUrl) throws Exception {
		int status = 0;
		try {
			URL url = new URL(destUrl);
			URLConnection conn = url.openConnection();
			httpConn = (HttpURLConnection) conn;

			Random rand = new Random();
			// Two random longs are joined to form the boundary. The same local value goes into
			// both the part delimiters and the Content-type header, which must agree.
			String BOUNDARY = String.valueOf(rand.nextLong()) + String.valueOf(rand.nextLong());

			// dataStart opens a part, dataLine ends a part before the next one's dataStart, and
			// dataEnd ends the body with the trailing "--".
			dataStart = "--" + BOUNDARY + CRLF;
			dataLine = CRLF;
			dataEnd = CRLF + "--" + BOUNDARY + "--" + CRLF;

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setConnectTimeout(connectTimeout);
			httpConn.setReadTimeout(readTimeout);

			httpConn.setRequestProperty("connection", "keep-alive");
			httpConn.setRequestProperty("Content-type", "multipart/form-data;boundary=" + BOUNDARY);
			httpConn.connect();
			os = httpConn.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		return status;
	}

	public int addItem(String fileName, String contentType, InputStream is, boolean isLast) throws Exception {
		int status = 0;
		// fileName serves as both the form field name and the filename. The header ends with a
		// blank line, so the raw bytes written next form the part body.
		String fileNamePart = "\"; filename=\"" + fileName + "\"" + CRLF;
		String contentTypePart = "Content-Type: " + contentType + CRLFCRLF;
		String dataHeader = "Content-Disposition: form-data; name=\"" + fileName + fileNamePart + contentTypePart;
		byte[] buffer = new byte[1024];
		int rn = 0;
		try {
			os.write(dataStart.getBytes());
			os.write(dataHeader.getBytes());

			while ((rn = is.read(buffer, 0, 1024)) > 0) {
				os.write(buffer, 0, rn);
			}

			if (isLast) {
				os.write(dataEnd.getBytes());
			} else {
				os.write(dataLine.getBytes());
			}

			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			status = 1;
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return status;
	}

	public String postAndGetResponse() {
		int bufsize = 1024;
		byte[] buf = new byte[bufsize];
		int readlen = 0;
		int offset = 0;
		try {

			in = httpConn.getInputStream();
			// Each read asks for the space left; a full buffer is doubled, so the whole reply is kept.
			while ((readlen = in.read(buf, offset, bufsize)) > 0) {
				offset += readlen;
				bufsize -= readlen;
				if (bufsize == 0) {
					// Trace: after the first 1024 bytes, offset is 1024 and the space left is 0,
					// so buf grows to 2048 and the next read may take 1024 more.
					buf = Arrays.copyOf(buf, offset * 2);
					bufsize = offset;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any read failure returns null instead of a partial reply; the connection is
			// disconnected in either case.
			return null;
		} finally {
			httpConn.disconnect();
		}
		return new String(buf, 0, offset);
	}

}
