/*
 * Breaks label text into lines that fit a pixel width, measured with an Android Paint set to the
 * density-scaled text size. Words are added while they fit. When a word would overflow, the line
 * is closed and the word is retried on a new line. A word too wide even on its own is cut, and its
 * tail goes back in as the next word. The lines are joined with newlines, blank lines are dropped,
 * and the final newline is removed.
 */
package com.quadarix.core;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Stack;

final class TextWrapper {

    /**
     * A labelPlacement of 0 returns text unchanged. Otherwise it is the wrap width before density
     * scaling, capped at the maximum texture size.
     */
    static String wrapText(final String text, final float textSize, final int labelPlacement) {
        String wrappedText = text;

        final Paint paint = new Paint();
        final float pointSize = DisplayHelper.scaleByDensity((int) textSize);
        paint.setTextSize(pointSize);

        if (0 != labelPlacement) {
            final int width = Math.min(DisplayHelper.scaleByDensity(labelPlacement), DisplayHelper.queryMaxTextureSize());
            String[] strings = text.split(" ");
            StringBuilder tempString = new StringBuilder();
            final ArrayList<String> linesOfText = new ArrayList<>();

            for (int i = 0; i < strings.length; ++i) {
                String splitText = strings[i];

                // Measures the pending line, including its trailing space, plus the word.
                float stringWidth = paint.measureText(tempString + splitText);
                if (stringWidth <= width) {
                    tempString.append(splitText).append(" ");


                    if (i == strings.length - 1) {
                        linesOfText.add(tempString.toString());
                    }
                } else if (tempString.toString().contains(" ")) {

                    linesOfText.add(tempString.toString());
                    tempString = new StringBuilder();

                    // Steps back so the same word is retried on the now empty line.
                    i--;

                } else {

                    //we need to pop the characters on to the word manually
                    Stack<Character> stack = new Stack<>();
                    // Cuts characters from the end until the word fits, keeping at least one
                    // character. Popping the stack later restores their original order.
                    while (paint.measureText(splitText) >= width && splitText.length() > 1) {
                        char character = splitText.charAt(splitText.length() - 1);
                        splitText = splitText.substring(0, splitText.length() - 1);
                        stack.push(character);
                    }

                    tempString.append(splitText);

                    linesOfText.add(tempString.toString());
                    tempString = new StringBuilder();

                    StringBuilder leftoverString = new StringBuilder();
                    while (!stack.isEmpty()) {
                        leftoverString.append(stack.pop());
                    }

                    if (leftoverString.length() > 0) {
                        // Puts the cut-off characters right after position i, so the next pass
                        // handles them as a word.
                        String[] tempStrings = new String[strings.length + 1];
                        for (int j = 0; j < tempStrings.length - 1; j++) {
                            int index = j < i + 1 ? j : j + 1;
                            tempStrings[index] = strings[j];
                        }
                        tempStrings[i + 1] = leftoverString.toString();
                        strings = tempStrings;
                    }
                }
            }

            StringBuilder wrappedTextResult = new StringBuilder();
            for (String textLine : linesOfText) {
                if (null == textLine || textLine.isEmpty() || textLine.replace("\n","").trim().isEmpty()) {
                    continue;
                }
                wrappedTextResult.append(textLine);
                if (!textLine.contains("\n")) {
                    wrappedTextResult.append("\n");
                }
            }
            final int lastLineBreakIndex = wrappedTextResult.lastIndexOf("\n");
            if (0 != wrappedTextResult.length() && wrappedTextResult.length() - 1 == lastLineBreakIndex) {
                wrappedTextResult.deleteCharAt(wrappedTextResult.length() - 1);
            }
            wrappedText = wrappedTextResult.toString();
        }

        return wrappedText;
    }
}
