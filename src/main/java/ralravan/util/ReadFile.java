/*
 * Reads a text file into memory in four shapes: all lines, lines without comment markers, every
 * separator-split field in one flat list, or one row of fields per line inside a
 * MultiDimensionalVector. The no-argument methods use the name given to the constructor; the
 * others take their own. Read errors are logged as warnings and whatever was gathered so far is
 * returned, so a file that cannot be opened gives an empty list, or null from getCSVLines.
 */
package ralravan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadFile {

	/**
	 * The no-argument constructor leaves this empty, so getLines() and getLinesIgnoreComments()
	 * then fail to open it and return an empty list.
	 */
	private String filename = "";
	private static Log log = LogFactory.getLog(ReadFile.class.getName());
	private static Trace trace;
	
	public ReadFile()
	{
		trace = new Trace();
	}
	
	public ReadFile(String _filename)
	{
		filename = _filename;
		trace = new Trace();
	}
	
	public Collection<String> getLines()
	{
		return getLines(filename);
	}
	
	public Collection<String> getLinesIgnoreComments()
	{
		return getLinesIgnoreComments(filename);
	}
	
	public Collection<String> getLines(String filename)
	{
		String line;
		List<String> data = new ArrayList<String>();
		
	   try 
	   {
	      FileReader input = new FileReader(filename);
	      BufferedReader bufRead = new BufferedReader(input);
	 
        int count=0;
        line = bufRead.readLine();
        count++;
	      
	      // Lines are kept verbatim, blank ones included; readLine strips the line terminator.
	      while (line != null){   // read the lines until end of file
	    		data.add(line);
	        line = bufRead.readLine();
	        count++;
	      }
	      
	      bufRead.close();
	      input.close();
	      
	   } 
	   catch(ArrayIndexOutOfBoundsException  e)
	   {
	   	log.warn("ReadFile: No file passed"+e.toString());
	   }
	   catch(IOException e)
	   { 
	   	log.warn("ReadFile: "+e.toString());
	   }
	   return data;
	}
	
	public Collection<String> getLinesIgnoreComments(String filename)
	{
		String line;
		List<String> data = new ArrayList<String>();
		
	   try 
	   {
	      FileReader input = new FileReader(filename);
	      BufferedReader bufRead = new BufferedReader(input);
	      
	      int count=0;
          
        line = bufRead.readLine();   // first line
        count++;
	      
	      while (line != null){   // read the lines until end of file
	    	  // Only markers at the very start count: an indented # line or a line with a trailing
	    	  // // comment is kept.
	    	  if(!line.startsWith("#") && !line.startsWith("//") )
	    	  {
	    		  data.add(line);
	    		  count++;
	    	  }
	        line = bufRead.readLine();
	      }
	      
	      bufRead.close();
	      input.close();
	      
	   } 
	   catch(ArrayIndexOutOfBoundsException  e)
       {
    	log.warn("ReadFile: No file passed"+e.toString());
       }
	   catch(IOException e)
	   { 
	   	log.warn("ReadFile: "+e.toString());
	   }
	   return data;
	}
	
	public Collection<String> getCSV(String filename, char separator)
	{
		String line;
		List<String> data = new ArrayList<String>();
		int index = 0;
		String sub_str = "";
		
	   try 
	   {
	      FileReader input = new FileReader(filename);
	      BufferedReader bufRead = new BufferedReader(input);
	      
	      int count=0;
           
             line = bufRead.readLine();   // first line
             count++;
	      
	      while (line != null){   // read the lines until end of file
	    	  // Fields from all lines go into one list with no row boundary.
	    	  if(line.indexOf(separator) != -1)
	    	  {
	    		  index = 0;
	    		  while(line.indexOf(separator) != -1)
	    		  {
	    			  // index stays 0, so each pass takes the text before the first separator and
	    			  // then drops that text plus the separator. a,b,,c gives a, b, an empty
	    			  // string, then c; a trailing separator adds a final empty field. Quotes get
	    			  // no special treatment, so a quoted field containing the separator is split.
	    			  sub_str = line.substring(index, line.indexOf(separator));
	    			  data.add(sub_str);
	    			  line  = line.substring(sub_str.length()+1);
	    			  count++;
	    		  }
	    		  data.add(line);
	    		  count++;
	    	  }
	    	  else
	    	  {
	    		  data.add(line);
	    		  count++;
	    	  }
	        line = bufRead.readLine();
	      }
	      
	      bufRead.close();
	      input.close();
	      
	   } 
	   catch(ArrayIndexOutOfBoundsException  e)
	   {
	   	log.warn("ReadFile: No file passed"+e.toString());
	   }
	   catch(IOException e)
	   { 
	   	log.warn("ReadFile: "+e.toString());
	   }
	   return data;
	}
	
	public MultiDimensionalVector getCSVLines(String filename, char separator)
	{
		String line;
		int index = 0;
		String sub_str = "";
		MultiDimensionalVector mdv = null;
		
	   try 
	   {
	      FileReader input = new FileReader(filename);
	      BufferedReader bufRead = new BufferedReader(input);
	      // Created only after the file opens, so a file that cannot be opened yields null rather
	      // than an empty vector.
	      mdv = new MultiDimensionalVector();
	      
	      int count=0;
             
             line = bufRead.readLine();   // first line
             count++;
	      
	      while (line != null){   // read the lines until end of file
	    	  // One Vector per line, so the row count equals the line count and rows may differ in
	    	  // length.
	    	  Vector<Object> data = new Vector<Object>();
	    	  
	    	  if(line.indexOf(separator) != -1)
	    	  {
	    		  index = 0;
	    		  while(line.indexOf(separator) != -1)
	    		  {
	    			  sub_str = line.substring(index, line.indexOf(separator));
	    			  data.add(sub_str);
	    			  line  = line.substring(sub_str.length()+1);
	    			  count++;
	    		  }
	    		  data.add(line);
	    		  count++;
	    	  }
	    	  else
	    	  {
	    		  data.add(line);
	    		  count++;
	    	  }
	    	  
	    	  mdv.addRow(data);
	        line = bufRead.readLine();
	      }
	      
	      bufRead.close();
	      input.close();
	      
	   } 
	   catch(ArrayIndexOutOfBoundsException  e)
	   {
	   	log.warn("ReadFile: No file passed"+e.toString());
	   }
	   catch(IOException e)
	   { 
	   	log.warn("ReadFile: "+e.toString());
	   }
	   return mdv;
	}
	
	public static void main(String[] args)
	{
		ReadFile rd = new ReadFile();
		
		// the file to print is the first argument, the written path staying the default
		Collection<String> d = rd.getLinesIgnoreComments(args.length > 0 ? args[0] : "C:\\Projects\\Example\\test.txt");
		Iterator i = d.iterator();
		
		if(d.size() > 0)
		{
			while(i.hasNext())
			{
				System.out.println(i.next().toString());
			}
		}
		else
		{
			// Also printed when the file could not be read, since the reader then returns an empty
			// list.
			System.out.println("File is empty");
		}
		System.out.println("Finished");
	}

}
