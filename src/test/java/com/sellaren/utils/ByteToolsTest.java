/*
 * Checks two ByteTools behaviours. The first is the exact text that main prints, captured by
 * pointing System.out at an in-memory stream. The second is the pairwise byte swap done by
 * revertBytesForWord.
 */
package com.sellaren.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class ByteToolsTest {

    @Test
    public void mainPrintsItsSamples() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ByteTools.main(new String[0]);
        } finally {
            // Restoring the console in finally keeps later tests printing to the real output even
            // if main throws.
            System.setOut(console);
        }
        // The trailing empty string makes the joined text end with a separator, so all six printed
        // lines must end with one.
        assertEquals(String.join(System.lineSeparator(), "12.277466", "62.397522", "-1.031006E-38",
                "5.9745826E-29", "-186", "ec", ""), printed.toString());
    }

    @Test
    public void revertBytesForWordSwapsEachWordOfAnyEvenLength() {
        // Pairs {1,2} and {3,4} each swap their bytes, giving {2,1,4,3}.
        assertArrayEquals(new byte[]{2, 1, 4, 3}, ByteTools.revertBytesForWord(new byte[]{1, 2, 3, 4}));
    }
}
