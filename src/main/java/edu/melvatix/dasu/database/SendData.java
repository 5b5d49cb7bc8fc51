/*
 * Sends one report to the server on its own thread: run posts a header string followed by the
 * buffered bytes and turns the text reply into a result code. getResponse opens a connection to
 * the current URL, gzips the body when the shared flag is on and the body is large enough, turns
 * the flag on for later sends when a reply header says gzip, and reads the reply bytes. sendData
 * maps the reply to Error, Fail, Success, a config answer or a "<length>:<number>" pair; every
 * other outcome gives -1. Send permission, URL, charset and gzip setting come from PhpReporter's
 * instance.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.MainGeneric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SendData extends Thread
{

	private TreeMap<Double, String> urls = new TreeMap<Double, String>();

	/**
	 * Read per instance, when the object is built.
	 */
	private boolean canSendData = PhpReporter.getInstance().getCanSendData();

	private static final boolean TESTING = false;
	private static final boolean TESTING_GZIP = false;
	/**
	 * Static, so every SendData thread shares one flag; getResponse and getNewRandomUrl both
	 * change it.
	 */
	private static boolean useGzip = PhpReporter.getInstance().isUseGzip();
	/**
	 * Per-instance copy; URL switches after failures affect only this sender.
	 */
	private String currentUrl = PhpReporter.getInstance().getCurrentUrl();

	private static final String DEFAULT_SERVER = PhpReporter.getInstance().getDefaultServer();
	private static final String TEST_GZIP_SERVER = TESTING_GZIP ? DEFAULT_SERVER: DEFAULT_SERVER;
	private static Charset DEFAULT_CHARSET = PhpReporter.getInstance().getDefaultCharSet();
	private String header; 
	private ByteArrayOutputStream data;

	/**
	 * The buffer is kept by reference and sendData resets it on every exit, so the caller's buffer
	 * is empty once the thread has run.
	 */
	public SendData(String header,
			ByteArrayOutputStream data) {
		this.header = header;
		this.data = data;
	}

	@Override
	public void run()
	{	
		sendData(header, data);
	}


	private long sendData(final String header,
			ByteArrayOutputStream data)
	{
		try
		{
			if (!canSendData)
				return -1;
			// A missing buffer becomes an empty one, so only the header is sent.
			if (data == null)
				data = new ByteArrayOutputStream();
			final String response = getResponse(header, data);
			// Null means PhpReporter refused the connection or no URL could be opened.
			if (response == null || response.length() == 0)
				return -1;
			// The checks run in this order, so a reply such as "Success with Error" counts as an
			// error and leaves the fail time alone.
			if (response.contains("Error"))
			{
				data.reset();
				return -1;
			}
			if (response.contains("Fail"))
			{
				data.reset();
				PhpReporter.getInstance().updateLastFailTime();
				return -1;
			}
			if (response.contains("Success"))
			{
				data.reset();
				return 0;
			}

			if (response.length() > 0)
			{
				// Any other reply to a config request reloads the configuration and counts as
				// success.
				if (header.equals("type=config"))
				{
					PhpReporter.getInstance().updateConfig();
					return 0;
				}

				try
				{
					if (data != null && data.size() > 0)
						data.reset();
					// response has the form "<length>:<value>"
					final String[] pair = response.split("\\:");
					// For example "3:123" gives size 3 and a value of length 3, so 123 is
					// returned; "3:12" or "a:b:c" give -1, and non-digits fall through to -1
					// below.
					if (pair.length != 2)
						return -1;
					final int size = Integer.parseInt(pair[0]);
					if (pair[1].length() != size)
						return -1;
					return Integer.parseInt(pair[1]);
				}
				catch (final NumberFormatException nfe)
				{

				}
			}
		}
		catch (final MalformedURLException e1)
		{

		}
		catch (final IOException e)
		{
			// MalformedURLException is an IOException caught first, so only other I/O errors
			// record a failure time.
			PhpReporter.getInstance().updateLastFailTime();
		}
		finally
		{
			if (data != null)
				data.reset();
		}
		return -1;
	}

	private String getNewRandomUrl(final String oldUrl)
	{
		String thisUrl =oldUrl;
		// Switching URL also turns gzip off for every sender, since the flag is static; a later
		// gzip reply header turns it back on.
		useGzip = false;

		// With one or no URLs there is nothing to switch to.
		if (urls.size() <= 1)
			return thisUrl;
		do
		{
			final double val = MainGeneric.getRandom().nextDouble();
			for (final Map.Entry<Double, String> ent : urls.entrySet())
			{
				if (val <= ent.getKey())
					thisUrl = ent.getValue();
			}
		}
		while (!thisUrl.equals(oldUrl));
		return thisUrl;
	}

	private String getResponse(final String header,
			final ByteArrayOutputStream data) throws IOException
	{
		// send request to server
		if (!PhpReporter.getInstance().canConnect())
		{
			return null;
		}
		URL url = null;
		URLConnection urlConn = null;
		int count = 0;
		InputStream is = null;
		while (true)
		{
			try
			{
				url = new URL(currentUrl);
			}
			catch (final MalformedURLException e)
			{
				currentUrl = getNewRandomUrl(currentUrl);
				// With one or no URLs, ++count is never below urls.size(), so the first failure
				// ends the attempt.
				if (++count < urls.size())
					continue;
				PhpReporter.getInstance().updateLastFailTime();
				return null;
			}

			try
			{
				urlConn = url.openConnection();
				break;
			}
			catch (final IOException e1)
			{
				currentUrl = getNewRandomUrl(currentUrl);
				if (++count < urls.size())
					continue;
				PhpReporter.getInstance().updateLastFailTime();
				return null;
			}
		}
		PhpReporter.getInstance().setLastFailTime(-1);

		OutputStream os = null;
		try
		{
			final byte[] headerB = header.getBytes(DEFAULT_CHARSET);
			final byte[] dataB = data.toByteArray();
			final int rawLength = headerB.length + dataB.length;
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConn.setRequestProperty("accept-encoding", "gzip");
			// Bodies under 150 bytes (header plus data) go uncompressed even with gzip on; the
			// shared flag is read once, so the Content-Encoding header and the stream wrapper
			// below agree even when another sender changes it meanwhile.
			final boolean gzipBody = useGzip && rawLength >= 150;
			if (gzipBody)
				urlConn.setRequestProperty("Content-Encoding", "gzip");
			os = urlConn.getOutputStream();
			// The header and the compression flag both come from gzipBody, so they agree.
			if (gzipBody)
				os = new GZIPOutputStream(os);
			os.write(headerB);
			if (data.size() > 0)
				os.write(dataB);
			// finish writes the gzip trailer so the server receives a complete stream.
			if (gzipBody)
				((GZIPOutputStream) os).finish();
			os.flush();
			os.close();

			// check response header
			for (final Map.Entry<String, List<String>> ent : urlConn
					.getHeaderFields().entrySet())
			{
				for (final String value : ent.getValue())
				{
					// Any header value exactly "gzip" turns on compression of later requests
					// from every sender.
					if (value.equals("gzip"))
					{
						useGzip = true;
						break;
					}
				}
				if (useGzip)
					break;
			}

			// read response one byte at a time, at most 10000 bytes
			is = urlConn.getInputStream();
			// Only a reply that says it is compressed is decoded as such.
			if ("gzip".equals(urlConn.getContentEncoding()))
				is = new GZIPInputStream(is);
			final StringBuffer sb = new StringBuffer();

			final byte[] oneByte = new byte[1];
			boolean eof = false;
			int readCount = 0;
			while (!eof)
			{
				final int bytesRead = is.read(oneByte);

				if (bytesRead < 0)
					break;
				// Each byte becomes one char with no charset decoding; a negative byte
				// sign-extends, e.g. 0xE9 becomes U+FFE9, so only ASCII replies read back
				// unchanged.
				sb.append((char) (oneByte[0]));
				// The check follows the append, so the 10001st byte is kept before the loop stops.
				if (++readCount > 10000)
				{
					System.out.println("Something wrong!?");
					break;
				}
			}
			is.close();

			return sb.toString();

		}
		finally
		{
			if (is != null)
				try
				{
					is.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			// Closes the output stream when a write threw before the close above.
			if (os != null)
				os.close();
		}
	}
}
