/*
 * Function type for one P1 argument that declares no invoke method.
 */
package c.g.b

interface b_2<in P1, out R> : Function<R> {

}
