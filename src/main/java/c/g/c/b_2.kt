/*
 * Marker interface that extends d and declares nothing of its own.
 */
package c.g.c

import jvm.internal.d

interface b_2 : d
