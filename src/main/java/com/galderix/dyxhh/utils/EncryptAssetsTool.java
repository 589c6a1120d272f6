/*
 * Command-line tool that reads a whole file, encrypts it with AES in ECB mode with PKCS5 padding
 * using the fixed KEY bytes, and writes the ciphertext to a second path. Anything that reads the
 * output needs the same KEY bytes and the same transformation string, so changing either here
 * leaves earlier .enc files unreadable to such a reader.
 */
package com.galderix.dyxhh.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 离线加密脚手架
 *
 * 用此工具把明文资源加密为 .enc 文件
 * 打包前只保留 .enc，不要把明文也一起打包
 *
 * 用法:
 *   java EncryptAssetsTool <input_file> <output_file>
 */
public class EncryptAssetsTool {

    private static final byte[] KEY = new byte[]{
            'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E',
            'R', '_', 'K', 'E', 'Y', '0'
    };

    public static void main(String[] args) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // With fewer than two arguments it prints usage and returns normally, writing nothing.
        if (args.length < 2) {
            System.out.println("用法: java EncryptAssetsTool <明文文件> <加密输出>");
            return;
        }

        String inputPath = args[0];
        String outputPath = args[1];

        // The whole input is held in memory at once.
        byte[] plain = Files.readAllBytes(Paths.get(inputPath));

        SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        // PKCS5 padding always adds 1 to 16 bytes up to a multiple of 16; for example, 20 bytes
        // become 32, and 32 bytes become 48.
        byte[] encrypted = cipher.doFinal(plain);

        // An existing output file is overwritten.
        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
            fos.write(encrypted);
        }

        System.out.println("加密完成: " + inputPath + " -> " + outputPath);
        System.out.println("打包时请删除明文文件，只保留 .enc 文件");
    }
}
