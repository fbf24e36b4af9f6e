package cz.dorvezo.ali;

/**
 * A pending request of the SIP engine. Callers only test it against null: a null handle means the
 * request was not started.
 */
public class Handle {
}
