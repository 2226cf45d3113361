/*
 * Reuses dress_0's frustum mesh unchanged and declares nothing of its own.
 */
package com.selrarel.cinderellarun.Models.girl;

public class dress_13 extends dress_0 {
}
