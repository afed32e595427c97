// Stand-in for the about-list library's card, which is not served: a list of items.
package b.b.a.d

class a_2(val items: List<b.b.a.c.a_2>) {
    /** Builder: e the items; a() builds. */
    class b_2 {
        val e = ArrayList<b.b.a.c.a_2>()

        fun a(): a_2 = a_2(ArrayList(e))
    }
}
