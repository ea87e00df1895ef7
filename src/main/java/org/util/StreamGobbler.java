package org.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread
{
	InputStream is;
	String type;
	public String out;
	volatile boolean running = false;

	public StreamGobbler(InputStream is, String type) 
	{
		this.is = is;
		this.type = type;
	}

	/**
	 * running is set before start so waitFor blocks until run() has read the whole stream.
	 */
	public void startSync()
	{
		this.running = true;
		start();
		// If start() is called directly, running stays false and waitFor returns at once.
		waitFor();
	}
	
	@Override
	public void run() 
	{
		StringBuffer tmp = new StringBuffer("");
		try 
		{
			InputStreamReader isr = new InputStreamReader( is );
			BufferedReader br = new BufferedReader( isr );
			String line = null;
			// readLine drops line terminators, so each line gets its own back.
			while (( line = br.readLine()) != null)
				tmp.append(line).append('\n');
			out = tmp.toString();
		} 
		catch (IOException e) 
		{
			out = null;
			Log.debug(e);
		}
		
		// After an IOException, out stays null rather than holding the text read so far.
		System.out.println("** Gobbler output: " + out);
		running = false;
	}
	
	public void waitFor()
	{
		while( running )
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
