/*
 * Prints messages to standard output, but only while output is enabled, which it is by default.
 */
package ralravan.util;

public class Trace{
    boolean output = true;
    
    public void enable(){
        output=true;
    }
    
    public void disable(){
        output=false;
    }
    
    public void out(Object message){
        if(output)System.out.println(message);
    }    
}
