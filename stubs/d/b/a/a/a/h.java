// Stand-in for the billing client's purchase details, the type of c_2.c_3.d's second argument.
// AdsManager reads none of its members.
package d.b.a.a.a;

public class h {
}
