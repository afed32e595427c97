package c.g.c

import reflect.d

/**
 * Marker interface that adds nothing beyond d.
 */
interface b_2 : d
