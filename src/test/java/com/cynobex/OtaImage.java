package com.cynobex;

/**
 * An OTA image as checkFile reads it: customer, product and firmware bytes, the block count at
 * 16, a block table of start and end addresses from 22, HEAD_END at 20 + 8 * blocks, and each
 * block's bytes at its address plus the header size.
 */
class OtaImage {
    static byte[] build(byte[] customer, byte[] product, byte[] firmware, int[][] blocks, boolean headEnd) {
        int headSize = blocks.length * 8 + 28;
        int end = 0;
        for (int[] block : blocks) {
            end = Math.max(end, block[1] + 1);
        }
        byte[] image = new byte[headSize + end];
        System.arraycopy(customer, 0, image, 0, 4);
        System.arraycopy(product, 0, image, 4, 4);
        System.arraycopy(firmware, 0, image, 8, 4);
        image[19] = (byte) blocks.length;
        for (int i = 0; i < blocks.length; i++) {
            int at = 22 + 8 * i;
            for (int k = 0; k < 3; k++) {
                image[at + k] = (byte) (blocks[i][0] >> (16 - 8 * k));
                image[at + 3 + k] = (byte) (blocks[i][1] >> (16 - 8 * k));
            }
            for (int a = blocks[i][0]; a <= blocks[i][1]; a++) {
                image[headSize + a] = (byte) (a * 7 + i + 1);
            }
        }
        if (headEnd) {
            System.arraycopy("HEAD_END".getBytes(), 0, image, 20 + 8 * blocks.length, 8);
        }
        return image;
    }
}
