/*
 * Reuses girl_0's box mesh unchanged and declares nothing of its own.
 */
package com.selrarel.cinderellarun.Models.girl;

public class girl_13 extends girl_0 {
}
