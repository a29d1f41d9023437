/*
 * An empty class whose only role is to carry the AutoChipForCall marker.
 */
package com.ralvalor.example;

import com.ralvalor.multichip.anno.AutoChipForCall;

@AutoChipForCall
public class ChipOne {
}
