/*
 * Finds the machine's hardware address by running "ipconfig /all" and parsing its output, which is
 * done only on Windows. getMACAddress picks the path from the os.name property and throws a
 * BaseException with the OSNotSupport key on any other system, while getMACAddressOnWindows runs
 * the command and parses its lines.
 */
package com.norvono.dirigible.gear.security;

import com.norvono.dirigible.gear.exception.BaseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;


public class MACAddress {
    
    public static final String WINDOWS = "windows";
    
    public static String  getMACAddress()throws Exception {
        
        // Lower-casing first means a mixed-case system name still contains the lower-case
        // constant.
        String os = System.getProperty( "os.name" ).toLowerCase();
        
        if( os.indexOf( WINDOWS ) >= 0 )
            return( getMACAddressOnWindows() );
        
        
        
        throw new BaseException("", "com.norvono.dirigible.gear.security.MACAddress.OSNotSupport");
    }
    
    // Takes the first "name : value" line of ipconfig output whose value is a physical address
    // (six hex pairs joined by '-') and returns that value with '-' replaced by ':'.
    private static String getMACAddressOnWindows() throws Exception {
        
        String macAddress = null;
        Process process = Runtime.getRuntime().exec( "ipconfig /all" );

        BufferedReader bufferedreader = new BufferedReader (new InputStreamReader(process.getInputStream()));
        
        String line = bufferedreader.readLine();
        while(line != null) {
            String nextLine = bufferedreader.readLine();
            if(line.indexOf(":") >= 0){
                String name = line.substring(line.indexOf(":")+1);
                if(name.trim().matches("([0-9A-Fa-f]{2}-){5}[0-9A-Fa-f]{2}")){
                    macAddress = line;
                    break;
                }
            }
            line=nextLine;
        }
       
        bufferedreader.close();
        process.destroy();

        // Empty command output, or output with no matching line, ends here with the MACNotFound
        // key.
        if( macAddress == null )
            throw new BaseException("", "com.norvono.dirigible.gear.security.MACAddress.MACNotFound");
        
        // Example: the matched line "Physical Address. . . : 00-1A-2B-3C-4D-5E" keeps the text
        // after its first ':', which is "00-1A-2B-3C-4D-5E", and the loop below turns it into
        // "00:1A:2B:3C:4D:5E".
        macAddress = macAddress.substring( macAddress.indexOf( ':' ) + 1 ).trim();
        
        while( macAddress.indexOf( '-' ) > 0 )
            macAddress = macAddress.substring( 0, macAddress.indexOf( '-' ) ) + ':' + macAddress.substring( macAddress.indexOf( '-' ) + 1 );
        
        return( macAddress );
    }
}
