/*
 * Reads single byte samples from three planes, A, B and C, each stored as five row bands that
 * stack vertically into one tall image. Each sample method takes the band width and height from
 * buffer 0 of its plane, so all five bands of a plane are treated as that size. Negative
 * coordinates give 0, and an x past the right edge is clamped to the last column.
 */
package firmware;

class PlanarSampler {
    BufferA0 bufferA0 = new BufferA0();
    BufferA1 bufferA1 = new BufferA1();
    BufferA2 bufferA2 = new BufferA2();
    BufferA3 bufferA3 = new BufferA3();
    BufferA4 bufferA4 = new BufferA4();
    BufferB0 bufferB0 = new BufferB0();
    BufferB1 bufferB1 = new BufferB1();
    BufferB2 bufferB2 = new BufferB2();
    BufferB3 bufferB3 = new BufferB3();
    BufferB4 bufferB4 = new BufferB4();
    BufferC0 bufferC0 = new BufferC0();
    BufferC1 bufferC1 = new BufferC1();
    BufferC2 bufferC2 = new BufferC2();
    BufferC3 bufferC3 = new BufferC3();
    BufferC4 bufferC4 = new BufferC4();

    /**
     * Picks the band by comparing y against multiples of the band height, then indexes row-major
     * within that band. With width 8 and height 10, (5, 23) falls in band 2 because 23 >= 20,
     * giving index (23 - 20) * 8 + 5 = 29 in bufferC2.
     */
    byte sampleC(int x, int y) {
        int width = this.bufferC0.width;
        int height = this.bufferC0.height;
        if (y < 0 || x < 0) {
            return (byte) 0;
        }
        // Clamping repeats the edge column, so x = 12 with width 8 reads column 7. y gets no upper
        // clamp, and the last band takes every y from 4 * height up.
        if (x >= width) {
            x = width - 1;
        }
        int idx;
        if (y >= height * 4) {
            idx = (y - (height * 4)) * width;
            return this.bufferC4.data[x + idx];
        } else if (y >= height * 3) {
            idx = (y - (height * 3)) * width;
            return this.bufferC3.data[x + idx];
        } else if (y >= height * 2) {
            idx = (y - (height * 2)) * width;
            return this.bufferC2.data[x + idx];
        } else if (y >= height) {
            idx = (y - height) * width;
            return this.bufferC1.data[x + idx];
        } else {
            idx = y * width;
            return this.bufferC0.data[x + idx];
        }
    }

    /**
     * Same band lookup as sampleC, over the B buffers.
     */
    byte sampleB(int x, int y) {
        int width = this.bufferB0.width;
        int height = this.bufferB0.height;
        if (y < 0 || x < 0) {
            return (byte) 0;
        }
        if (x >= width) {
            x = width - 1;
        }
        int idx;
        if (y >= height * 4) {
            idx = (y - (height * 4)) * width;
            return this.bufferB4.data[x + idx];
        } else if (y >= height * 3) {
            idx = (y - (height * 3)) * width;
            return this.bufferB3.data[x + idx];
        } else if (y >= height * 2) {
            idx = (y - (height * 2)) * width;
            return this.bufferB2.data[x + idx];
        } else if (y >= height) {
            idx = (y - height) * width;
            return this.bufferB1.data[x + idx];
        } else {
            idx = y * width;
            return this.bufferB0.data[x + idx];
        }
    }

    /**
     * Same band lookup as sampleC, over the A buffers.
     */
    byte sampleA(int x, int y) {
        int width = this.bufferA0.width;
        int height = this.bufferA0.height;
        if (y < 0 || x < 0) {
            return (byte) 0;
        }
        if (x >= width) {
            x = width - 1;
        }
        int idx;
        if (y >= height * 4) {
            idx = (y - (height * 4)) * width;
            return this.bufferA4.data[x + idx];
        } else if (y >= height * 3) {
            idx = (y - (height * 3)) * width;
            return this.bufferA3.data[x + idx];
        } else if (y >= height * 2) {
            idx = (y - (height * 2)) * width;
            return this.bufferA2.data[x + idx];
        } else if (y >= height) {
            idx = (y - height) * width;
            return this.bufferA1.data[x + idx];
        } else {
            idx = y * width;
            return this.bufferA0.data[x + idx];
        }
    }

}
