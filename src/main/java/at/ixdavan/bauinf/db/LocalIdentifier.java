/*
 * Gives this installation a persistent UUID. The constructor reads it from
 * CADMSDB/config/localIdentifier.conf under the working directory. If that file is missing, it
 * creates the directory, generates a random UUID and writes it there. Errors are printed rather
 * than thrown, so getIdentifier can return null.
 */
package at.ixdavan.bauinf.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class LocalIdentifier
{
    private UUID identifier = null;
	private String sdDir = ".";
	private String dirName = sdDir+"/CADMSDB/config";
	private File confDir = new File(dirName);
	private File idFile	= new File(confDir+"/localIdentifier.conf");

	public LocalIdentifier()
    {
		if(!idFile.exists()){
		    System.out.println("config file does not exist: "+idFile);
			if(!confDir.exists()){
				confDir.mkdirs();
			}
			try {
				FileWriter fstream = new FileWriter(idFile);
		        BufferedWriter out = new BufferedWriter(fstream);
		        // The UUID is generated only after the file opened, so a failure to open it leaves
		        // identifier null.
		        identifier = UUID.randomUUID();
		        out.write(identifier.toString());
				//Close the output stream
				out.close();
       	        fstream.close();
	        }
	        catch (Exception e){
	            System.err.println("Error writing " + idFile + ": " + e.getMessage());
    	    }
	    } else {
		    System.out.println("config file exists: "+idFile);
		    try{
			    BufferedReader in = new BufferedReader(new FileReader(idFile));
			    try {
			    String line;
			    //Read File Line By Line, the last line wins
			    while ((line = in.readLine()) != null)   {
					// An empty file leaves identifier null.
					identifier = UUID.fromString(line);
			    }
			    } finally {
    			//Close the input stream
    			in.close();
			    }
	        }
	        catch (IOException e)
	        {
    			System.err.println("Error reading " + idFile + ": " + e.getMessage());
	        }
	    }
	}

	public UUID getIdentifier()
	{
		return this.identifier;
	}

}
