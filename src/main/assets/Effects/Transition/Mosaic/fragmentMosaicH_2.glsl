; i++) {
        if (i >= u_nBlockSizeX) {
            break;
        }
        sum += texture2D(u_texture0, vec2(start + (float(i) + 0.5) * u_fPixelSizeX, v_texCoords.y));
    }
    gl_FragColor = sum / float(u_nBlockSizeX);
}
