package com.qualevel.blas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Complex products that take this as their own argument. */
class BlasTest {

    @Test
    void squaringInPlaceGivesTheSquare() {
        // (1+2i)^2 = -3+4i
        Complexd d = new Complexd(1, 2);
        d.dot(d);
        assertEquals(-3, d.getR());
        assertEquals(4, d.getI());

        Complexf f = new Complexf(1, 2);
        f.dot(f);
        assertEquals(-3f, f.getR());
        assertEquals(4f, f.getI());
    }
}
