/*
 * Static helpers that convert between bytes, hex text, big-endian integers and floats, and that
 * reverse, merge and check byte arrays. Most methods stand alone. The hex parsers build on
 * charToByte, bytesToFloat on revertBytes and bytesToInt, and bytesToIPString on byteToInt. No
 * state is kept, so calls can be made in any order.
 */
package com.sellaren.utils;

import java.security.SecureRandom;
import java.util.List;

public class ByteTools {
    /**
     * Gives the unsigned value as lowercase hex, padded to two digits and prefixed with 0x. For
     * example, (byte)-1 gives "0xff" and 5 gives "0x05".
     */
    public static String byteToString(byte value){
        int v = value & 0xFF;
        String hexSt = null;
        if (v < 16) {
            hexSt = "0" + Integer.toHexString(v);
            hexSt = "0x" + hexSt;
        } else {
            hexSt = Integer.toHexString(v);
            hexSt = "0x" + hexSt;
        }
        return hexSt;
    }
    /**
     * Produces a debug dump of the bytes. Items are joined by a space and a tab, and a newline
     * precedes every eighth byte, starting with the first, so the text begins with "\n". Null or
     * empty input gives "".
     */
    public static String bytesToString(byte[] byteArray){
        if (byteArray == null || byteArray.length == 0){
            return "";
        }

        StringBuilder sb = new StringBuilder(byteArray.length * 2 + 10);
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i] & 0xFF;
            if (i != 0){
                sb.append(" \t");
            }
            if (i % 8 == 0){
                sb.append("\n");
            }
            if (v < 16) {
                sb.append("0x");
                sb.append("0");
            }else{
                sb.append("0x");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Produces lowercase hex with no separators, two digits per byte. For example, {0x0A,
     * (byte)0xFF} gives "0aff". Null or empty input gives null, not "".
     */
    public static String bytesToHexString(byte[] byteArray){
        if (byteArray == null || byteArray.length == 0){
            return null;
        }

        StringBuilder sb = new StringBuilder(byteArray.length * 2 + 10);
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i] & 0xFF;

            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Char转Byte
     */
    public static byte charToByte(char c) {
        // Only '0'-'9' and 'A'-'F' map to 0-15. Any other char, including lowercase letters, gives
        // -1, so callers upper-case their input first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 16进制StringBytes转成Bytes(输入仅为hex)
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString==null||hexString.equals("")) {
            return null;
        }
        // An odd length drops the last character; for example, "ABC" gives the single byte 0xAB.
        hexString=hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first char supplies the high four bits. For example, 'F','4' gives 15<<4 | 4 =
            // 0xF4.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 返回Bytes的可视化字符串
     */
    public static String stringBytesToByteString(byte[] stringBytesToByte){
        // Reads the bytes as one-byte characters up to the first zero byte, like a C string. Null
        // or empty input gives null.
        if(stringBytesToByte==null||stringBytesToByte.length==0){return null;}
        StringBuilder stringBuilder = new StringBuilder(stringBytesToByte.length*2);
        for(int i = 0; i < stringBytesToByte.length; i++){
            char c = (char) stringBytesToByte[i];
            if( c != '\0' ){
                stringBuilder.append(c);
            }else{
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     *  16进制StringByte转成Bytes(输入仅为Hex)
     */
    public static byte[] stringBytesToBytes(byte[] stringBytesToByte){
        // Pairs digits the same way as hexStringToBytes, but works on ASCII bytes. Values of 97
        // ('a') and above lose 32 to become uppercase before lookup.
        if(stringBytesToByte==null||stringBytesToByte.length==0){return null;}
        int length = stringBytesToByte.length/2;
        byte[] bytes = new byte[length];
        for(int i=0;i<length;i++){
            byte c= stringBytesToByte[2*i];
            byte d=stringBytesToByte[2*i+1];
            if(c>=97){
                c-=32;
            }
            if(d>=97){
                d-=32;
            }
            bytes[i]=(byte) (charToByte((char) c)<<4| charToByte((char) d));
        }
        return bytes;
    }

    public static byte[] revertBytes(byte[] orderBytes){
        // Returns a new, reversed copy. Null or empty input comes back as the same reference.
        if(orderBytes==null||orderBytes.length==0){return orderBytes;}
        byte[] bytes = new byte[orderBytes.length];
        for(int i = 0 ; i < orderBytes.length ;i++){
            bytes[orderBytes.length-1-i] = orderBytes[i];
        }
        return bytes;
    }

    /* Swaps the two bytes of each 16-bit word, one word per step */
    public static byte[] revertBytesForWord(byte[] orderBytes){
        // An odd trailing byte is not copied and stays 0; for example, {1,2,3} gives {2,1,0}.
        if(orderBytes==null||orderBytes.length==0){return orderBytes;}
        byte[] bytes = new byte[orderBytes.length];
        for(int i = 0; 2*i+1 < orderBytes.length  ;i++){
            bytes[2*i+1]= orderBytes[2*i+0];
            bytes[2*i+0]= orderBytes[2*i+1];
        }
        return bytes;
    }

    public static byte[] revertByte(byte[] preOrderBytes){
        // Expects an even length. For an odd length, the last step indexes past the end and throws
        // ArrayIndexOutOfBoundsException.
        if(preOrderBytes==null||preOrderBytes.length==0){return preOrderBytes;}
        byte[] bytes = new byte[preOrderBytes.length];
        for(int i=0;2*i<preOrderBytes.length;i++){
            bytes[2*i+0]=preOrderBytes[2*i+1];
            bytes[2*i+1]=preOrderBytes[2*i+0];
        }
        return bytes;
    }

    public static byte[] stringToByteArray(String string){
        // Keeps only the low eight bits of each char, so it suits single-byte text. Null or empty
        // input gives null.
        if(string==null||string.length()<=0){return null;}
        byte[]byteArray = new byte[string.length()];
        for(int i=0;i<string.length();i++){
            byteArray[i]=(byte) string.charAt(i);
        }
        return byteArray;
    }

    public static byte[] generateRandomBytes(int length){
        // A length of zero or less gives null; otherwise the array is filled from a new
        // SecureRandom.
        if(length<=0){
            return null;
        }
        byte[] randomKey = new byte[length];
        new SecureRandom().nextBytes(randomKey);
        return randomKey;
    }

    /**
     * big endian, 严格检查输入
     */
    public static int bytesToInt(byte[] bytes) {
        // Needs at least one byte. It uses the last four bytes as big-endian and sign-extends
        // shorter input from the top bit of bytes[0]. For example, FF 46 becomes FF FF FF 46 =
        // -186.
        int signBit = bytes[0] & 0x80;
        byte[] newBytes = new byte[4];
        for(int i=0;i<4;i++){
            if(i<bytes.length){
                newBytes[3-i] = bytes[bytes.length-1-i];
            }else{
                if(signBit==0){
                    newBytes[3-i] = 0;
                }else{
                    newBytes[3-i] = (byte)0xFF;
                }
            }
        }
        int value=0;
        for (int i = 0; i < 4; i++) {
            int shift= (3-i)*8;
            // Adding the shifted bytes equals OR-ing them, since their bits never overlap.
            value +=(newBytes[i] & 0xFF)<<shift;
        }
        return value;
    }
    /**
     * Writes the low length bytes of value in big-endian order and drops the higher bytes. For
     * example, (-20, 1) gives {0xEC} and (258, 2) gives {0x01, 0x02}.
     */
    public static byte[] intToBytes(int value,int length){
        byte[] data = new byte[length] ;
        for(int i=length-1; i>=0; i--){
            data[i] = (byte)(value & 0x0000ff);
            // This is an arithmetic shift, so a length over four pads a negative value with 0xFF
            // bytes and a positive one with 0x00.
            value>>=8;
        }
        return data;
    }
    
    /**
     * Reads big-endian from the first eight bytes at most, with no sign extension. For example,
     * {0x01, 0x00} gives 256 and {(byte)0xFF} gives 255.
     */
    public static long bytesToLong(byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length&&i<8; i++) {
            value = (value << 8) | (data[i] & 0x0FF);
        }
        return value;
    }
    
    /**
     * Works like intToBytes for a long: the low length bytes are written in big-endian order.
     */
    public static byte[] longToBytes(long value,int length){
        byte[] data = new byte[length] ;
        for(int i = (length-1); i>=0; i--){
            data[i] = (byte)(value & 0x00000000000000ff);
            value>>=8;
        }
        return data;
    }

    /**
     * Gives the unsigned value, 0 to 255.
     */
    public static int byteToInt(byte value){
        return value & 0x0FF;
    }

    /**
     * Joins the unsigned byte values with dots; for example, {1, (byte)200} gives "1.200". Empty
     * input gives "".
     */
    public static String bytesToIPString(byte[] bytes){
        if(bytes==null){ return null; }
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0;i<bytes.length;i++){
            if(i!=0) stringBuilder.append(".");
            stringBuilder.append(byteToInt(bytes[i]));
        }
        return stringBuilder.toString();
    }


    /**
     * Reads the bytes as a little-endian IEEE 754 float. They are reversed to big-endian, and the
     * int from bytesToInt is reinterpreted as float bits. For example, 00 00 80 3F gives 1.0.
     */
    public static float bytesToFloat(byte[]bytes){
        byte[] reverseBytes = revertBytes(bytes);
        return Float.intBitsToFloat(bytesToInt(reverseBytes));
    }

    /**
     * Joins the arrays in list order, capped at maxLength. The first loop sizes the result by
     * stopping before the first array that would overflow. With forceFillful the size is exactly
     * maxLength, and that array is cut to fit. For example, arrays of 3 and 3 bytes with maxLength
     * 4 give 3 bytes, or 4 bytes with forceFillful (3 plus 1 byte of the second array).
     */
    public static byte[] mergeBytes(List<byte[]> bytesList,int maxLength,boolean forceFillful){
        if(maxLength<=0){return null;}
        int mergeLength = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            byte[] bytes = bytesList.get(i);
            if (bytes.length + mergeLength > maxLength) {
                if (forceFillful) {
                    mergeLength = maxLength;
                }
                break;
            }
            mergeLength += bytes.length;
            if (mergeLength == maxLength) {
                break;
            }
        }

        byte[] mergedData = new byte[mergeLength];
        int pos = 0;
        for (int i = 0; i < bytesList.size(); i++) {
            byte[] bytes = bytesList.get(i);
            if (bytes.length + pos > maxLength) {
                if (forceFillful) {
                    // Copies only the part of the array that still fits, mergeLength - pos bytes.
                    System.arraycopy(bytes, 0, mergedData, pos, mergeLength - pos);
                }
                break;
            }
            System.arraycopy(bytes, 0, mergedData, pos, bytes.length);
            pos += bytes.length;
            if (pos == mergeLength) {
                break;
            }
        }
        return mergedData;
    }

    /**
     * Returns true only when every byte is printable ASCII, 0x20 through 0x7E. Because byte is
     * signed, values of 0x80 and up are negative and fail the first test.
     */
    public static boolean isVisibleString(byte[] data){
        if(data==null || data.length == 0){
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            byte item = data[i];
            if(item < 0x20){
                return false;
            }
            if(item > 0x7E){
                return false;
            }
        }
        return true;
    }

    /*test*/
    public static void main(String[] args) {
        // Prints floats decoded by bytesToFloat from four-byte hex strings, then exercises
        // bytesToInt sign extension and intToBytes truncation.
        String floatVal="80704441";
        System.out.println(bytesToFloat(ByteTools.hexStringToBytes(floatVal)));

        floatVal="10977942";
        System.out.println(bytesToFloat(ByteTools.hexStringToBytes(floatVal)));

        floatVal="41447080";
        System.out.println(bytesToFloat(ByteTools.hexStringToBytes(floatVal)));

        floatVal="42799710";
        System.out.println(bytesToFloat(ByteTools.hexStringToBytes(floatVal)));

        // Sign extension turns FF46 into -186.
        int v_int = ByteTools.bytesToInt(hexStringToBytes("FF46"));
        System.out.println(v_int);

        // Keeps one byte of -20, so "ec" is printed.
        byte[] n_bytes = intToBytes(-20,1);
        System.out.println(bytesToHexString(n_bytes));
    }

    /**
     * Keeps the low eight bits; for example, 300 gives 44.
     */
    public static byte int2OneByte(int value){
        return (byte) (value & 0xFF);
    }

}
