3/m0.map,/t0.png
F0
8 2,2
4 17,u_l,7,5,/door.s,door
D true
7
