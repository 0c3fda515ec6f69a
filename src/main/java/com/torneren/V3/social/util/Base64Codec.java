/*
 * Converts byte arrays to standard Base64 text using + and / and = padding, and back again. A
 * static initializer fills a 128-entry reverse table mapping each char to its 6-bit value, with -1
 * for chars outside the alphabet, and a 64-entry forward table; both directions index these
 * tables. encode packs each 3 bytes into 4 characters and pads the last partial group. decode
 * first compacts out whitespace in place and requires a multiple of 4 characters. It returns null
 * on any character outside the alphabet or on malformed padding.
 */
package com.torneren.V3.social.util;

/**
 * Base64 编码
 */
public final class Base64Codec {
    /**
     * Covers the bits above the low seven of a byte promoted to int; a non-zero AND means the byte
     * was negative, so its right shift brings in sign bits that must be cleared.
     */
    private static final int SIGN_MASK = 0xffffff80;

    private static final int ALPHABET_SIZE = 64;

    private static final int ASCII_TABLE_SIZE = 128; // ASCII TABLE SIZE

    private static final int BITS_PER_BYTE = 8;

    private static final int BITS_TWO_BYTES = 16;

    private static final int BITS_PER_GROUP = 24; // 3 BYTES

    private static final int CHARS_PER_GROUP = 4; // 4 6BITS CHARS

    private static char PAD_CHAR = '=';

    /**
     * Indexed by char code; -1 marks characters outside the alphabet, including '='.
     */
    private static byte[] decodeTable;

    private static char[] encodeTable;

    // Base64 编码产生字符列表，从 0 开始
    static {
        decodeTable = new byte[ASCII_TABLE_SIZE];
        encodeTable = new char[ALPHABET_SIZE];

        int idx;
        for (idx = 0; idx < ASCII_TABLE_SIZE; idx++){
            decodeTable[idx] = -1;
        }

        // Maps A..Z to 0..25, a..z to 26..51 and 0..9 to 52..61; for example 'Q' maps to 16 and
        // 'u' to 46.
        for (idx = 'Z'; idx >= 'A'; idx--){
            decodeTable[idx] = (byte) (idx - 'A');
        }

        for (idx = 'z'; idx >= 'a'; idx--){
            decodeTable[idx] = (byte) (idx - 'a' + 26);
        }

        for (idx = '9'; idx >= '0'; idx--){
            decodeTable[idx] = (byte) (idx - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (idx = 0; idx <= 25; idx++){
            encodeTable[idx] = (char) ('A' + idx);
        }

        int n = 0;
        for (idx = 26, n = 0; idx <= 51; idx++, n++){
            encodeTable[idx] = (char) ('a' + n);
        }

        for (idx = 52, n = 0; idx <= 61; idx++, n++){
            encodeTable[idx] = (char) ('0' + n);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Base64 解码时检测是否为空格等字符
     */
    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    /**
     * 判断是否为等号 '='
     */
    private static boolean isPadChar(char ch) {
        return ch == PAD_CHAR;
    }

    /**
     * 判断是否为 Base64 编码字符（非特殊字符）
     */
    private static boolean isBase64Char(char ch) {

        // Characters at or above 128 are rejected before indexing, which keeps the table access in
        // bounds.
        return (ch < ASCII_TABLE_SIZE) && (decodeTable[ch] != -1);
    }

    /**
     * Base64 编码
     */
    public static String encode(byte buf[]) {
        if (buf == null) {
            return null;
        }

        // Length in bits; with 8 bits per byte the remainder by 24 is 0, 8 or 16, meaning no
        // leftover, one leftover byte or two.
        int bufBits = BITS_PER_BYTE * buf.length;
        if (bufBits == 0) {
            return "";
        }

        int bufBitsRem = bufBits % BITS_PER_GROUP;

        int groupNum = bufBits / BITS_PER_GROUP;

        // Four chars per full group plus one padded group for any leftover: 4 bytes give 32 bits,
        // one full group with remainder 8, so 8 chars.
        char base64Buf[] = new char[CHARS_PER_GROUP * (bufBitsRem != 0 ? groupNum + 1 : groupNum)];

        int idx = 0;
        int dataIdx = 0;
        int base64ChrsIdx = 0;

        for (; idx < groupNum; idx++) {

            byte leastSix = buf[dataIdx++];
            byte secLeastSix = buf[dataIdx++];
            byte thdLeastSix = buf[dataIdx++];

            byte secLowFour = (byte) (secLeastSix & 0xf);
            byte firstLowTwo = (byte) (leastSix & 0x3);

            // Shifting a negative byte fills with ones, and the XOR clears those high bits.
            // Example: 0xFF is -1, -1 >> 2 is -1, and ^ 0xc0 cast to byte leaves 0x3F = 63.
            byte firstSix = ((leastSix & SIGN_MASK) == 0) ? (byte) (leastSix >> 2) : (byte) ((leastSix >> 2) ^ 0xc0);

            byte secSix = ((secLeastSix & SIGN_MASK) == 0) ? (byte) (secLeastSix >> 4) : (byte) ((secLeastSix >> 4) ^ 0xf0);

            byte thdSix = ((thdLeastSix & SIGN_MASK) == 0) ? (byte) (thdLeastSix >> 6) : (byte) ((thdLeastSix >> 6) ^ 0xfc);

            // Example: 'M','a','n' (0x4D, 0x61, 0x6E) give 19, 1<<4|6 = 22, 1<<2|1 = 5 and 0x2E =
            // 46, which the table turns into TWFu.
            base64Buf[base64ChrsIdx++] = encodeTable[firstSix];
            base64Buf[base64ChrsIdx++] = encodeTable[firstLowTwo << 4 | secSix];
            base64Buf[base64ChrsIdx++] = encodeTable[secLowFour << 2 | thdSix];
            base64Buf[base64ChrsIdx++] = encodeTable[thdLeastSix & 0x3f];
        }

        // One leftover byte: its top six bits, then its low two bits shifted up, fill two chars,
        // followed by two pads; base64ChrsIdx already points at the final group. A lone 0x4D
        // becomes TQ==.
        if (bufBitsRem == BITS_PER_BYTE) {
            byte leastSix = buf[dataIdx];
            byte firstLowTwo = (byte) (leastSix & 0x3);
            byte firstSix = ((leastSix & SIGN_MASK) == 0) ? (byte) (leastSix >> 2) : (byte) ((leastSix >> 2) ^ 0xc0);

            base64Buf[base64ChrsIdx - 0] = encodeTable[firstSix];
            base64Buf[base64ChrsIdx + 1] = encodeTable[(firstLowTwo << 4)];
            base64Buf[base64ChrsIdx + 2] = PAD_CHAR;
            base64Buf[base64ChrsIdx + 3] = PAD_CHAR;

        } else if (bufBitsRem == BITS_TWO_BYTES) {

            byte leastSix = buf[dataIdx];
            byte secLeastSix = buf[dataIdx + 1];

            byte secLowFour = (byte) (secLeastSix & 0xf);
            byte firstLowTwo = (byte) (leastSix & 0x3);

            byte firstSix = ((leastSix & SIGN_MASK) == 0) ? (byte) (leastSix >> 2) : (byte) ((leastSix >> 2) ^ 0xc0);

            byte secSix = ((secLeastSix & SIGN_MASK) == 0) ? (byte) (secLeastSix >> 4) : (byte) ((secLeastSix >> 4) ^ 0xf0);

            base64Buf[base64ChrsIdx - 0] = encodeTable[firstSix];
            base64Buf[base64ChrsIdx + 1] = encodeTable[firstLowTwo << 4 | secSix];
            base64Buf[base64ChrsIdx + 2] = encodeTable[secLowFour << 2];
            base64Buf[base64ChrsIdx + 3] = PAD_CHAR;
        }
        return (new String(base64Buf));
    }

    /**
     * Base64字符串解码
     *
     * @param base64Str Base64字符串
     * @return null若非法字符或无效字符串
     */
    public static byte[] decode(String base64Str) {
        if (base64Str == null) {
            return null;
        }

        char chrs[] = base64Str.toCharArray();

        // Whitespace is moved out of the way to the front of chrs, and only the first strLen chars
        // are read after this.
        int strLen = stripWhitespace(chrs);
        // Used first as the remainder: a count not divisible by 4, such as 5, returns null, while
        // a blank or whitespace-only string gives an empty array.
        int groupNum = strLen % CHARS_PER_GROUP;

        if (groupNum != 0) {
            return null;
        }

        groupNum = strLen / CHARS_PER_GROUP;

        if (groupNum == 0) {
            return new byte[0];
        }

        // Sized for full groups; padded endings are copied into a shorter array below.
        byte bytes[] = new byte[3 * groupNum];

        char chr1 = '\0';
        char chr2 = '\0';
        char chr3 = '\0';
        char chr4 = '\0';

        int base64ChrsIdx = 0;
        int bytesIdx = 0;
        int idx = 0;

        // Every group except the last must be four alphabet chars; an '=' here fails isBase64Char
        // and returns null.
        for (; idx < groupNum - 1; idx++) {
            chr1 = chrs[base64ChrsIdx++];

            if (isBase64Char(chr1) == false) {
                return null;
            }

            chr2 = chrs[base64ChrsIdx++];

            if (isBase64Char(chr2) == false) {
                return null;
            }

            chr3 = chrs[base64ChrsIdx++];

            if (isBase64Char(chr3) == false) {
                return null;
            }

            chr4 = chrs[base64ChrsIdx++];
            if (isBase64Char(chr4) == false) {
                return null;
            }

            byte b1 = decodeTable[chr1];
            byte b2 = decodeTable[chr2];
            byte b3 = decodeTable[chr3];
            byte b4 = decodeTable[chr4];

            // Four 6-bit values become three bytes by regrouping the 24 bits as 8, 8 and 8.
            bytes[bytesIdx++] = (byte) ((b1 << 2) | (b2 >> 4));
            bytes[bytesIdx++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            bytes[bytesIdx++] = (byte) ((b3 << 6) | b4);
        }

        chr1 = chrs[base64ChrsIdx++];

        if (!isBase64Char(chr1)) {
            return null;
        }

        chr2 = chrs[base64ChrsIdx++];

        if (!isBase64Char(chr2)) {
            return null;
        }

        byte b1 = decodeTable[chr1];
        byte b2 = decodeTable[chr2];
        byte b3, b4;

        chr3 = chrs[base64ChrsIdx++];
        chr4 = chrs[base64ChrsIdx++];

        // The last group is four data chars, two data chars then '==' for one byte, or three data
        // chars then '=' for two bytes; any other mix returns null.
        if (isBase64Char(chr3) && isBase64Char(chr4)) {

            b3 = decodeTable[chr3];
            b4 = decodeTable[chr4];

            bytes[bytesIdx++] = (byte) ((b1 << 2) | (b2 >> 4));
            bytes[bytesIdx++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            bytes[bytesIdx++] = (byte) ((b3 << 6) | b4);
        } else if (isPadChar(chr3) && isPadChar(chr4)) {

            // With '==' only the top two bits of b2 belong to the byte, so non-zero low bits are
            // rejected. Example: TQ== passes because 16 & 0xf is 0, and gives 19<<2 | 16>>4 = 77.
            if ((b2 & 0xf) != 0) {
                return null;
            }

            byte ret[] = new byte[bytesIdx + 1];

            System.arraycopy(bytes, 0, ret, 0, bytesIdx);
            ret[bytesIdx] = (byte) (b1 << 2 | b2 >> 4);

            return ret;

        } else if (isBase64Char(chr3) && isPadChar(chr4)) {

            b3 = decodeTable[chr3];

            // With a single pad, the low two bits of b3 must be zero for the same reason.
            if ((b3 & 0x3) != 0) {
                return null;
            }

            byte ret[] = new byte[bytesIdx + 2];

            System.arraycopy(bytes, 0, ret, 0, bytesIdx);
            ret[bytesIdx] = (byte) (b1 << 2 | b2 >> 4);
            ret[bytesIdx + 1] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));

            return ret;
        }
        else {
            return null;
        }

        return bytes;
    }

    /**
     * Copies the non-whitespace chars to the front of the array in order, overwriting it, and
     * returns their count; a null array gives 0.
     */
    private static int stripWhitespace(char chrs[]) {

        int idx = 0;
        int chrsIdx = 0;

        if (chrs == null) {
            return idx;
        }

        for (char c : chrs) {
            if (!isWhitespace(c)) {
                chrs[idx++] = chrs[chrsIdx];
            }
            chrsIdx++;
        }

        return idx;
    }
}
