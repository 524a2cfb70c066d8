; i++) {
        if (i >= u_nBlockSizeY) {
            break;
        }
        sum += texture2D(u_texture0, vec2(v_texCoords.x, start + (float(i) + 0.5) * u_fPixelSizeY));
    }
    gl_FragColor = sum / float(u_nBlockSizeY);
}
