0/0.pak
1/s0.s
