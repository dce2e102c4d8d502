/*
 * Implements the CompressImage contract with a no-argument constructor and a compress() override.
 */
package com.zentezo.helppoor.common.takephoto.compress;

public class CompressWithLuBan implements CompressImage {

    public CompressWithLuBan() {

    }

    @Override
    public void compress() {
    }
}
