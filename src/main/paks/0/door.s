C穿过此门便是泥鳅精的洞府,false
0/1.pak
1/s1.s
