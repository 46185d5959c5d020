/*
 * Lets a page take a signed curl factor from a page transformer.
 */
package zaltazo.photoClassNotebook.Transformers;

interface CurlFactorTarget {
    void setCurlFactor(float curlFactor);
}
