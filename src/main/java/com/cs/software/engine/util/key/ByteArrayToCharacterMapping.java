/*
 * Turns a byte array into a text key and back. map passes the bytes through formatBytes, which
 * splits every full group of three bytes into four 6-bit values and each of the up to two leftover
 * bytes into two 4-bit nibbles. Each value then becomes a character through
 * ByteToCharacterMapping, with "|" between the two groups. unmap splits the text at the last "|",
 * maps each character back to a value and lets unformatBytes rebuild the bytes, and main runs one
 * round trip for manual checking.
 */
package com.cs.software.engine.util.key;

public class ByteArrayToCharacterMapping
{
    private final static int DEF_ERROR_CODE = -9119;
    
    /**
     * unmap searches for the last occurrence of this marker, so every character before it is read
     * as a block value.
     */
    private static final String REMAINDER_MARKER = "|";
    
    /*
     * Unformat anArray into 8 bit bytes
     */
    private static byte[] unformatBytes(byte[][] anArray)
    {
        // anArray[0] holds four 6-bit values per full block and anArray[1] two nibbles per
        // leftover byte, so 4 values and 2 nibbles give 3 + 1 = 4 bytes.
        int numberOfFullBlocks = anArray[0].length;
        int remainderBytes = anArray[1].length / 2;
 
        byte[] returnValue = new byte[((numberOfFullBlocks / 4) * 3) + remainderBytes];
        
        int arrayIndex = 0;
        
        // every four 6 bit values give back three 8 bit bytes
        for (int i=0; i<numberOfFullBlocks - 2; i+=3)
        {
            // The loop bound counts 6-bit values rather than output bytes, so this guard stops
            // writing once every group of four values has been used.
            if (arrayIndex < anArray[0].length - 3)
            {
                // The byte casts drop high bits left by the shifts; e.g. values {0,16,8,3} give
                // (0<<2)+(16>>4)=1, (16<<4)+(8>>2)=258 cast to 2 and (8<<6)+3=515 cast to 3,
                // restoring {1,2,3}.
                returnValue[i] = 
                    (byte)((anArray[0][arrayIndex] << 2 ) +
                            ((0xff & anArray[0][arrayIndex+1]) >> 4));
                
                returnValue[i+1] = 
                    (byte)((anArray[0][arrayIndex+1] << 4 ) +
                            ((0xff & anArray[0][arrayIndex+2]) >> 2));
                
                returnValue[i+2] = 
                    (byte)((anArray[0][arrayIndex+2] << 6 ) +
                            anArray[0][arrayIndex+3]);
                
                arrayIndex += 4;
            }
        }
        
        if (remainderBytes > 0)
        {
            // Leftover bytes sit after all block bytes, matching formatBytes, which takes them
            // from the end of the input.
            arrayIndex = returnValue.length - remainderBytes;
            for (int i=0; i < remainderBytes * 2; i+=2)
            {
                // Two nibbles join into one byte; e.g. 10 and 11 give (10<<4)+11=171, which the
                // cast turns into -85, the byte 0xAB.
                returnValue[arrayIndex] = 
                    (byte)((anArray[1][i] << 4 ) + anArray[1][i+1]);
                
                arrayIndex++;
            }
        }
        
        return returnValue;
    }
    
    /*
     * Format anArray into 6 bit bytes
     */
    private static byte[][] formatBytes(byte[] anArray)
    {
        int arrayLength = anArray.length;
        // E.g. 7 bytes give two full blocks, eight 6-bit values, plus one leftover byte, two
        // nibbles. An empty array gives two empty arrays, and a null array throws
        // NullPointerException here.
        int numberOfFullBlocks = (arrayLength / 3) * 4;
        int remainderBytes = arrayLength % 3;
        
        byte[][] returnValue = new byte[2][];
        returnValue[0] = new byte[numberOfFullBlocks];	// 4 chunks per 3 incoming
        returnValue[1] = new byte[remainderBytes * 2];	// 2 chunks per 1 remainder

        int arrayIndex = 0;
        
        // The 0xff masks stop sign extension of negative bytes before the right shifts; e.g.
        // {1,2,3} becomes 0, 16, 8 and 3.
        for (int i=0; i < arrayLength - 2; i+=3)
        {
            // shift right twice for the 6 MSB's of the first byte
            returnValue[0][arrayIndex] = 
                (byte)(((0xff & anArray[i]) >> 2) & 0x3f);
            
            // 2 LSB's of the first byte + 4 MSB's of the second byte
            returnValue[0][arrayIndex+1] = 
                (byte)(((anArray[i] << 4) + ((0xff & anArray[i+1]) >> 4)) & 0x3f);
            
            // 4 LSB's of the second byte + 2 MSB's of the third byte
            returnValue[0][arrayIndex+2] = 
                (byte)(((anArray[i+1] << 2) + ((0xff & anArray[i+2]) >> 6)) & 0x3f);
            
            // remove unneeded MSB's for last of 6 LSB
            returnValue[0][arrayIndex+3] = 
                (byte)(anArray[i+2] & 0x3f);
            
            arrayIndex += 4;
        }
        
        if (remainderBytes > 0)
        {
            arrayIndex = 0;
            // The leftover bytes are the last length % 3 of the input, which the block loop above
            // stops short of.
            int i = arrayLength - remainderBytes;
            
            for (int j=0; j < remainderBytes; j++)
            {
                // shift right 4 for the 4 MSB, remove unneeded MSB's
                returnValue[1][arrayIndex] = 
                    (byte)(((0xff & anArray[i + j]) >> 4) & 0xf);
                
                // remove unneeded MSB's for last four LSB
                returnValue[1][arrayIndex + 1] = 
                    (byte)((0xff & anArray[i + j]) & 0xf);
                
                arrayIndex += 2;
            }
        }
        
        return returnValue;
    }
    
    /**
     * This method will generate an alphanumeric key from a byte value
     * @param aByteArray byte array
     * @return alphanumeric value as key
     */
    public static String map(byte[] aByteArray)
    {
        StringBuffer sb = new StringBuffer();
        // Block characters come first, then the marker, then the remainder characters, so an empty
        // array maps to "|" alone.
        byte[][] formattedBytes = formatBytes(aByteArray);
        
        for (int i=0; i < formattedBytes[0].length; i++)
        {
            try
            {
                // A KeyException for any single value makes the whole result null after its stack
                // trace is printed.
                sb.append(ByteToCharacterMapping.map(formattedBytes[0][i]));
            }
            catch (KeyException ke)
            {
                ke.printStackTrace();
                return null;
            }
        }
        
        sb.append(REMAINDER_MARKER);
        
        for (int i=0; i < formattedBytes[1].length ; i++)
        {
            try
            {
                sb.append(ByteToCharacterMapping.map(formattedBytes[1][i]));
            }
            catch (KeyException ke)
            {
                ke.printStackTrace();
                return null;
            }
        }
        
        return new String(sb);
    }
    
    /**
     * Reverses map using the last "|"; returns null when there is no "|" or a character cannot be
     * unmapped.
     */
    public static byte[] unmap(String anUnformattedByteString)

    {
        // Each character after the marker is read as one nibble, and "|" alone unmaps to an empty
        // array.
        int remainderIndex =
            anUnformattedByteString.lastIndexOf(REMAINDER_MARKER);
        if (remainderIndex < 0)
        {
            return null;
        }
        
        int remainderLength = anUnformattedByteString.length() -
            remainderIndex - 1;
        
        byte[][] unmappedBytes = new byte[2][];
        unmappedBytes[0] = new byte[remainderIndex];
        unmappedBytes[1] = new byte[remainderLength];
        
        for (int i=0; i < remainderIndex; i++)
        {
            try
            {
                unmappedBytes[0][i] =
                    ByteToCharacterMapping.unmap(anUnformattedByteString.charAt(i));
            }
            catch (KeyException ke)
            {
                ke.printStackTrace();
                return null;
            }
        }
        
        for (int i=0; i < remainderLength; i++)
        {
            try
            {
                unmappedBytes[1][i] =
                    ByteToCharacterMapping.unmap(anUnformattedByteString.charAt(i + remainderIndex + 1));
            }
            catch (KeyException ke)
            {
                ke.printStackTrace();
                return null;
            }
        }
        
        return unformatBytes(unmappedBytes);
    }
    
    public static void main(String[] args)
    {
        byte[] b = null;
        
        if (args.length != 0)
        {
            b = new byte[args.length];

            for (int i=0; i < args.length; i++)
            {
                // Byte.parseByte accepts only -128 to 127 and throws NumberFormatException for
                // anything else.
                b[i] = Byte.parseByte(args[i]);
            }
        }
        else
        {
            System.out.println("usage: ByteArrayToCharacterMapping <space delimited list of byte values>");
            System.out.println("using default");
            // 600 is a multiple of three, so the default run has no remainder part, and the cast
            // wraps values above 127 into negatives.
            b = new byte[600];
            for (int i=0; i < b.length; i++)
            {
                b[i] = (byte)i;
            }
        }        
        
        String mapped = ByteArrayToCharacterMapping.map(b);
        byte[] unmapped = ByteArrayToCharacterMapping.unmap(mapped);
        
        System.out.print("byteArray: ");
        for (int i=0; i < b.length ; i++)
        {
            System.out.print(" " + b[i]);
        }
        
        System.out.println();
        System.out.println("mapped: " + mapped);
        System.out.print("unmapped:");
        for (int i=0; i < b.length; i++)
        {
            System.out.print(" " + unmapped[i]);
        }
    }

    /**
     * This is an instance method, unlike the static members, so a caller needs an instance made
     * through the implicit public constructor to reach it.
     */
    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
