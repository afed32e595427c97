// Stand-in for the about-list library's list, which is not served: the page made from one card.
package b.b.a.d

class b_2(val card: a_2)
